/*
 * Applies a completed transaction to prepaid wallets. For each wallet detail row the mapper
 * generates for an order, it derives rates and amounts, debits the wallet's credit and prepaid
 * balances, and records the detail with the resulting balances. It then tags every order linked to
 * that transaction by nonce with the wallet code. parseTransaction drives the loop, while
 * addPrepaidWalletDetail does the per-detail work through PrepaidWalletMapper and
 * ITransactionOrderModule. Within one detail, the balance update and detail insert come first, the
 * order walk follows, and commission reversal runs last over the orders the walk collected.
 */
package net.misara.merchant.service;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Stack;

import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.model.PrepaidWallet;
import net.misara.merchant.model.PrepaidWalletDetail;
import net.misara.merchant.repository.PrepaidWalletMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PrepaidWalletService {

    private static final Logger log = LoggerFactory.getLogger(PrepaidWalletService.class);

    private final ITransactionOrderModule transactionOrderModule;

    private final PrepaidWalletMapper prepaidWalletMapper;

    public PrepaidWalletService(PrepaidWalletMapper prepaidWalletMapper, ITransactionOrderModule transactionOrderModule) {
        this.prepaidWalletMapper = prepaidWalletMapper;
        this.transactionOrderModule = transactionOrderModule;
    }

    @Transactional
    public ResponseEntity<?> parseTransaction(TransactionOrder transactionOrder) {

        log.debug("Start to process prepaid wallet: " + transactionOrder.getOrderId());

        List.ofAll(prepaidWalletMapper.generateWalletDetails(transactionOrder.getOrderId()))
                .forEach(this::addPrepaidWalletDetail);

        return ResponseEntity.ok("done");
    }

    @Transactional
    void addPrepaidWalletDetail(PrepaidWalletDetail prepaidWalletDetail) {

        // Price rate is transaction amount over original amount at five decimals; for example, 90
        // / 100 gives 0.90000. A zero original amount makes divide throw ArithmeticException.
        prepaidWalletDetail.setPriceRate(
                prepaidWalletDetail.getTransactionAmount()
                        .divide(prepaidWalletDetail.getOriginalAmount(),5, RoundingMode.HALF_UP)
        );

        // Prepaid cost is original amount times cost rate, for example 100 × 0.8 = 80.00000, and
        // net is then 90 − 80.00000 = 10.00000.
        prepaidWalletDetail.setPrepaidAmount(
                prepaidWalletDetail.getOriginalAmount()
                        .multiply(prepaidWalletDetail.getCostRate())
                        .setScale(5, RoundingMode.HALF_UP)
        );

        prepaidWalletDetail.setNet(
                prepaidWalletDetail.getTransactionAmount()
                        .subtract(prepaidWalletDetail.getPrepaidAmount())
        );

        PrepaidWallet prepaidWallet = prepaidWalletMapper.getPrepaidWallet(prepaidWalletDetail.getPrepaidWalletCode());
        // Both wallet balances drop by this detail; in the example, credit 1000 becomes 900 and
        // prepaid 500 becomes 420.00000.
        BigDecimal afterCreditBalance = prepaidWallet.getCreditAmount().subtract(prepaidWalletDetail.getOriginalAmount());
        BigDecimal afterCashBalance = prepaidWallet.getPrepaidAmount().subtract(prepaidWalletDetail.getPrepaidAmount());

        prepaidWallet.setPrepaidAmount(afterCashBalance);
        prepaidWallet.setCreditAmount(afterCreditBalance);

        // The detail stores the post-debit balances, so it records the wallet state right after
        // this transaction.
        prepaidWalletDetail.setPrepaidBalance(afterCashBalance);
        prepaidWalletDetail.setCreditBalance(afterCreditBalance);

        prepaidWalletMapper.updatePrepaidWalletBalance(prepaidWallet);

        prepaidWalletMapper.insertPrepaidWalletDetail(prepaidWalletDetail);

        // Walk the chain of related orders (by nonce in both directions) and tag each with the wallet code
        Stack<TransactionOrder> orderStack = new Stack<>();
        // Orders already processed; each popped order is added only after its neighbours are
        // pushed, and the contains checks depend on TransactionOrder equality to skip revisits.
        ArrayList<TransactionOrder> taggedOrders = new ArrayList<>();
        TransactionOrder order;

        // The walk starts from the order this wallet detail belongs to.
        orderStack.push(transactionOrderModule.getOrderByOrderID(prepaidWalletDetail.getTransactionId()));

        while (!orderStack.empty()) {
            order = orderStack.pop();
            prepaidWalletMapper.updateTransactionPrepaidWalletCode(order.getOrderId(), prepaidWallet.getCode());
            // Pushes the orders the module returns for this order id as their nonce, then the
            // order whose id equals this order's nonce; Option drops a missing parent so the walk
            // stops there.
            List.ofAll(transactionOrderModule.getOrdersByNonce(order.getOrderId()))
                    .filter(it -> !taggedOrders.contains(it))
                    .forEach(orderStack::push);
            Option.of(transactionOrderModule.getOrderByOrderID(order.getNonce()))
                    .filter(it -> !taggedOrders.contains(it))
                    .forEach(orderStack::push);
            taggedOrders.add(order);
        }

        // Among the tagged orders, commission ones (type matched case-insensitively) are marked
        // reversed; updateTransactionAsReverse acts as a filter, so only orders for which it
        // returns true also get their wallet detail marked reversed.
        List.ofAll(taggedOrders)
                .filter(it -> it.getType().equalsIgnoreCase(TransactionTypeEnum.Commission.getDesc()))
                .map(TransactionOrder::getOrderId)
                .filter(prepaidWalletMapper::updateTransactionAsReverse)
                .forEach(prepaidWalletMapper::updateWalletDetailAsReverse);

    }
}
