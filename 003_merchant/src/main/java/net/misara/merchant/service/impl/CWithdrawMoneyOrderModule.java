/*
 * Records refunds and withdrawals as database rows and keeps the organisation wallet balance in
 * step with them. The class-level setting joins a caller's transaction read-only when one exists.
 * refundAfterVerify and addWithdrawMoneyOrder override it with their own write transactions, so
 * all their inserts and the wallet update commit or roll back together. refundAfterVerify adds a
 * refund settle order only when none is pending or completed. addWithdrawMoneyOrder inserts a
 * withdraw order, a transaction order and a settle order, debits the wallet under a row lock and
 * appends a wallet detail line. The other methods are single mapper calls that turn exceptions
 * into null or false.
 */
package net.misara.merchant.service.impl;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.math.BigDecimal;

import net.misara.common.domain.OrderIdTagEnum;
import net.misara.common.domain.SettleStatusEnum;
import net.misara.common.domain.SettleTypeEnum;
import net.misara.common.model.BankAccount;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.SettleOrder;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.WalletDetail;
import net.misara.common.model.WithdrawMoneyOrder;
import net.misara.merchant.common.utils.UTCTime;
import net.misara.merchant.repository.CurrencyMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.SettleOrderMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.WalletDetailMapper;
import net.misara.merchant.repository.WithdrawMoneyOrderMapper;
import net.misara.merchant.service.IIDGenerator;
import net.misara.merchant.service.IWithdrawMoneyOrderModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class CWithdrawMoneyOrderModule implements IWithdrawMoneyOrderModule {

    @Autowired
    private WithdrawMoneyOrderMapper drawMoneyOrderMapper;

    @Autowired
    private SettleOrderMapper        settleOrderMapper;

    @Autowired
    private TransactionOrderMapper   transactionOrderMapper;

    @Autowired
    private OrgWalletMapper          orgWalletMapper;

    @Autowired
    private CurrencyMapper           currencyMapper;

    @Autowired
    private WalletDetailMapper       walletDetailMapper;

    /**
     * Supplies the settle order id in refundAfterVerify.
     */
    @Autowired
    private IIDGenerator             idGenerator;

    private final Logger             logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns false without writing anything when the order already has a DD_REFUND settle order
     * that is Pending or Completed; settle orders in any other status do not block a new refund.
     * Otherwise it inserts one Pending refund settle order that pays the verified transaction's
     * amount to bankAccount, and returns true.
     */
    @Override
    @Transactional
    public boolean refundAfterVerify(TransactionOrder verifyTnx, BankAccount bankAccount) {
        // Locking the order row before any other read serialises refunds of the same order, so the
        // check below sees a refund settle order that a concurrent call has committed.
        transactionOrderMapper.selectOrderForUpdateByOrderId(verifyTnx.getOrderId());

        List<SettleOrder> settleOrders = List
            .ofAll(settleOrderMapper.getOrdersByOrderIdAndType(verifyTnx.getOrderId(), SettleTypeEnum.DD_REFUND.getCode()));

        boolean processed = settleOrders.filter(it -> it.getStatus().equals(SettleStatusEnum.Pending.getId())
                                                      || it.getStatus().equals(SettleStatusEnum.Completed.getId()))
            .nonEmpty();
        if (processed) {
            return false;
        }

        // head() throws NoSuchElementException when the organisation has no wallet in the bank
        // account's currency. Being a RuntimeException, it rolls the transaction back, and no
        // settle order is inserted.
        OrgWallet orgWallet = List
            .ofAll(orgWalletMapper.getOrgWalletByOrgId(verifyTnx.getOrganisationId())).filter(wallet -> wallet.getCurrency()
            .equals(bankAccount.getCurrency())).head();

        // The matched wallet's account name, not its account code, is stored as the settle order's
        // wallet name.
        String walletAccountCode = Option.of(orgWallet).map(OrgWallet::getAccountName).getOrElse("");

        SettleOrder settleOrder = new SettleOrder();
        settleOrder.setSettleOrderId(this.idGenerator.getId(OrderIdTagEnum.SETTLE));
        settleOrder.setOrderId(verifyTnx.getOrderId());
        settleOrder.setOrgId(verifyTnx.getOrganisationId());
        settleOrder.setWalletName(walletAccountCode);
        settleOrder.setAmount(verifyTnx.getAmount());
        settleOrder.setStatus(SettleStatusEnum.Pending.getId());
        // The refund's payee is the person recorded as payer on the verified transaction.
        settleOrder.setPayeeName(verifyTnx.getPayerName());
        settleOrder.setPayeeAccountNumber(bankAccount.getAccountNumber());
        settleOrder.setPayeeAccountName(bankAccount.getAccountName());
        settleOrder.setPayeeRegisterBank(bankAccount.getRegisterBank());
        settleOrder.setPayeeBankCountry(bankAccount.getCountry());
        settleOrder.setPayeeIntermediaryBank(bankAccount.getIntermediaryBank());
        settleOrder.setPayeeBranchBankAddress(bankAccount.getBranchBankAddress());
        settleOrder.setPayeeSwiftCode(bankAccount.getSwiftCode());
        settleOrder.setPayeeLineNumber(bankAccount.getLineNumber());
        settleOrder.setLinkmanAddress(bankAccount.getLinkmanAddress());
        settleOrder.setReference(verifyTnx.getCustomerOrderId());
        settleOrder.setPayerCode(verifyTnx.getUserId());
        settleOrder.setCurrency(bankAccount.getCurrency());
        settleOrder.setType(SettleTypeEnum.DD_REFUND.getCode());
        // Both dates are copied from the verified transaction rather than set to the current time.
        settleOrder.setModifyDate(verifyTnx.getModifyDate());
        settleOrder.setCreateDate(verifyTnx.getCreateDate());

        settleOrderMapper.insert(settleOrder);

        return true;
    }

    /**
     * Returns true on success and never returns false, because every failed step throws. The catch
     * below rewraps any exception as a RuntimeException, so rollbackFor undoes all three inserts
     * and the wallet update. The rewrapped exception carries only a fixed message and does not
     * chain the original, whose message is logged.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = {RuntimeException.class})
    public boolean addWithdrawMoneyOrder(WithdrawMoneyOrder withdrawMoneyOrder, SettleOrder settleOrder,
                                         TransactionOrder transactionOrder, String accountCode) {
        try {
            int result = this.drawMoneyOrderMapper.insert(withdrawMoneyOrder);
            // The mapper reports affected rows; zero or a negative count is treated as failure.
            if (0 >= result) {
                logger.error("addWithrawMoneyOrder, insert dram money order fail.");
                throw new RuntimeException(
                    "addWithrawMoneyOrder, insert draw money order throw exception, the transaction is rollback.");
            }

            // Overwrites any modify date the caller set with the current UTC time before the
            // insert.
            transactionOrder.setModifyDate(UTCTime.getUTCTime());
            result = this.transactionOrderMapper.insert(transactionOrder);
            if (0 >= result) {
                logger.error("addWithrawMoneyOrder, "
                             + "insert dram money order success, but insert transaction order fail");
                throw new RuntimeException(
                    "addWithrawMoneyOrder, insert dram money order success, but insert transaction order "
                             + "throw exception, the transaction is rollback.");
            }

            result = this.settleOrderMapper.insert(settleOrder);
            if (0 >= result) {
                logger.error("addWithrawMoneyOrder, "
                             + "insert dram money order success, but insert settle order fail");
                throw new RuntimeException(
                    "addWithrawMoneyOrder, insert dram money order success, but insert settle order "
                             + "throw exception, the transaction is rollback.");
            }

            // The wallet row is locked only after the three inserts, and the lock is held until
            // the transaction ends. Concurrent withdrawals from the same accountCode therefore
            // debit it one after another. A null result, meaning no wallet has this code, aborts
            // everything.
            OrgWallet updateOrgWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(accountCode);
            if (null == updateOrgWallet) {
                logger.error("addWithrawMoneyOrder, get wallet for update failed." + accountCode);
                throw new RuntimeException(
                    "addWithrawMoneyOrder, get wallet for update failed, the transaction is rollback.");
            }

            updateOrgWallet.setAmount(updateOrgWallet.getAmount().subtract(withdrawMoneyOrder.getAmount()));
            updateOrgWallet.setModifyDate(withdrawMoneyOrder.getModifyDate());

            // The balance is reduced by the withdraw order's amount. Example: 100.00 minus 150.00
            // gives -50.00, compareTo returns -1 and the whole withdrawal rolls back. A result of
            // exactly 0.00 is allowed.
            if (updateOrgWallet.getAmount().compareTo(BigDecimal.ZERO) == -1) {
                logger.error("addWithrawMoneyOrder, wallet does not have sufficient money, "
                             + "wallet amount:[{}].", updateOrgWallet.getAmount());
                throw new RuntimeException("addWithrawMoneyOrder, wallet does not have sufficient "
                                           + "money, the transaction is rollback.");
            }
            result = this.orgWalletMapper.updateWallet(updateOrgWallet);
            if (0 >= result) {
                logger.error("addWithrawMoneyOrder, insert dram money order and settle order success, "
                             + "but update wallet amount fail");
                throw new RuntimeException(
                    "addWithrawMoneyOrder, insert draw money order throw exception, the transaction is rollback.");
            }

            // The detail line snapshots the available and unavailable balances after the debit.
            // Its id and type come from the transaction order, and it stores that order's amount
            // negated, so 150.00 is recorded as -150.00.
            WalletDetail walletDetail = new WalletDetail();
            walletDetail.setCode(updateOrgWallet.getAccountCode());
            walletDetail.setCurrency(updateOrgWallet.getCurrency());
            walletDetail.setAvailableBalance(updateOrgWallet.getAmount());
            walletDetail.setUnavailableBalance(updateOrgWallet.getUnavailableAmount());
            walletDetail.setTransactionId(transactionOrder.getOrderId());
            walletDetail.setTransactionType(transactionOrder.getType());
            walletDetail.setTransactionAmount(transactionOrder.getAmount().negate());
            walletDetail.setCreateDate(net.misara.common.util.UTCTime.getUTCTime());

            // saveOne must report exactly one row; any other count aborts the withdrawal.
            if (this.walletDetailMapper.saveOne(walletDetail) != 1) {
                logger.error("addWithrawMoneyOrder, insert wallet detail record fail.");
                throw new RuntimeException("addWithrawMoneyOrder, insert wallet detail record fail.");
            }

            logger.info("addWithrawMoneyOrder, insert draw money order, settle order "
                        + "and update wallet successfully.");
            return true;
        } catch (Exception e) {
            logger.error("addWithrawMoneyOrder throws exception. Exception : {}", e.getMessage());
            throw new RuntimeException("add draw money throws exception, the transaction is rollback");
        }
    }

    /**
     * Returns null, not an empty list, when the query throws, so callers see a failure differently
     * from no matches.
     */
    @Override
    public java.util.List<WithdrawMoneyOrder> getWithdrawMoneyOrder(Integer orgId, String code, String orderId) {
        try {
            return this.drawMoneyOrderMapper.selectByOrder(orgId, code, orderId);
        } catch (Exception e) {
            logger.error("getDrawMoneyOrder throws exception. Exception : {}", e.getMessage());
            return null;
        }
    }

    @Override
    public boolean updateWithdrawMoneyOrderStatus(String id, Integer status) {
        try {
            // True only when exactly one row was updated; no match, several matches or an
            // exception all give false.
            return this.drawMoneyOrderMapper.updateOrderStatus(id, status) == 1;
        } catch (Exception ex) {
            logger.error("updateOrderStatus throws exception. Exception : {}", ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean isWithdrawExisted(String id) {
        try {
            // A count of one or more means existing. An exception is logged with its stack trace
            // and read as not existing.
            return this.drawMoneyOrderMapper.isWithdrawExisted(id) >= 1;
        } catch (Exception ex) {
            logger.error("isWithdrawExisted throws exception. Exception: ", ex);
            return false;
        }
    }

}
