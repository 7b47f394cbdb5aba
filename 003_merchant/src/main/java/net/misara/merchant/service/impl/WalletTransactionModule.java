/*
 * Settles a transaction against an organisation wallet by reading the wallet row, adding side
 * transaction orders for fees, rebates and coupon commission or allowance, then writing the new
 * balance. Each side record and the main transaction also gets a wallet detail row. Every detail
 * is computed from the wallet snapshot read at the start. Coupon data comes from the Redis record
 * keyed by the transaction's nonce. A coupon array there is handed to AppPaymentService; otherwise
 * a virtual goods order is used with calcCommissionFee. Child transaction orders take the parent's
 * order id as their nonce.
 */
package net.misara.merchant.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Option;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.CouponIssuerEnum;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.model.AppCouponDO;
import net.misara.common.model.AppCouponTakeDO;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.model.WalletDetail;
import net.misara.common.util.CouponHelper;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.AppCouponMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PreCouponMapper;
import net.misara.merchant.repository.TicketMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.repository.WalletDetailMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IWalletTransactionModule;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WalletTransactionModule implements IWalletTransactionModule {

    private final static Logger log = LoggerFactory.getLogger(WalletTransactionModule.class);

    /**
     * Passed into GenerateTransactionOrderId when child transaction orders get their ids.
     */
    @Value("${system.env}")
    private String SYSTEM_ENV;

    @Autowired
    private TicketMapper ticketMapper;

    @Autowired
    private PreCouponMapper preCouponMapper;

    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    @Autowired
    private VirtualGoodsMapper virtualGoodsMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Autowired
    private WalletDetailMapper walletDetailMapper;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private TransactionOrderMapper transactionOrderMapper;

    @Autowired
    private WalletPayEaseModule walletPayEaseModule;

    @Autowired
    private TransactionNosql transactionNosql;

    @Autowired
    private AppPaymentService appPaymentService;

    @Autowired
    private AppCouponMapper appCouponMapper;

    /**
     * Changes only the available amount; unavailable is copied unchanged. addMoney and subMoney
     * must be non-null, since both feed the final delta. Returning false does not roll back
     * records already inserted, because rollback is configured only for thrown exceptions.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = Exception.class)
    public boolean updateWalletAmountByCode(TransactionOrder txn, BigDecimal addMoney, BigDecimal subMoney,
                                            BigDecimal rebateMoney, boolean isPayerFee) {

        log.info("update wallet from tnx: " + txn.getOrderId());
        // 获取账户金额
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCodeForUpdate(txn.getAccountCode());

        // Null means a side-record insert failed. A blank TransactionOrder with a null order id
        // means no side record was needed.
        TransactionOrder specialTxn = processFeeOrRebate(txn, subMoney, rebateMoney, isPayerFee);
        if (specialTxn == null) {
            log.info("special txn is null: " + txn.getOrderId());
            return false;
        }
        // Normalised only after processFeeOrRebate, which uses a null rebate to tell "no rebate"
        // apart from a zero one.
        rebateMoney = rebateMoney == null ? BigDecimal.ZERO : rebateMoney;

        // Side-record detail balance is the snapshot minus the fee plus the rebate. Example:
        // amount 50.00, fee 1.50, rebate 0 gives 48.50.
        if (specialTxn.getOrderId() != null) {
            addWalletDetail(specialTxn, wallet, subMoney.negate().add(rebateMoney), BigDecimal.ZERO);
        }

        BigDecimal commissionFee = BigDecimal.ZERO;
        // If the coupon JSON does not parse, coupons becomes null and the order takes the old
        // virtual goods path.
        TransactionOrderRedis orderInRedis = transactionNosql.getTransactionInfo(txn.getNonce());
        if (orderInRedis != null) {
            AppStaticPayCoupon[] coupons;
            try {
                coupons = new Gson().fromJson(orderInRedis.getCoupons(), AppStaticPayCoupon[].class);
            } catch (Exception ex) {
                coupons = null;
            }
            if (ArrayUtils.isNotEmpty(coupons)) {
                log.info("Processing new coupons: " + txn.getOrderId());
                TransactionOrder commissionTnx = processNewCoupons(txn);
                if (commissionTnx != null) {
                    if (commissionTnx.getOrderId() != null) {
                        commissionFee = commissionTnx.getAmount();
                        // The detail shows the cumulative balance after the fee, the rebate and
                        // the commission. commissionFee is the record's signed amount, so a
                        // commission lowers it and an allowance raises it.
                        addWalletDetail(commissionTnx, wallet,
                                subMoney.negate().add(rebateMoney).add(commissionFee), BigDecimal.ZERO);
                        log.info("Commission fee wallet detail added: " + commissionTnx.toString());
                    }
                } else {
                    // Also reached when coupons produced no commission, or more than one
                    // commission record.
                    log.error("cannot find commission transaction in redis:" + txn.getOrderId()); 
                }
            } else {
                log.info("Processing old coupon: " + txn.getOrderId());
                // A fee of 2.00 yields a Commission record of -2.00. commissionFee becomes -2.00
                // and lowers the balance.
                TransactionOrder commissionTxn = processCoupon(txn);
                if (commissionTxn != null && commissionTxn.getOrderId() != null) {
                    commissionFee = commissionTxn.getAmount();
                    addWalletDetail(commissionTxn, wallet,
                            subMoney.negate().add(rebateMoney).add(commissionFee), BigDecimal.ZERO);
                }
            }
        } else {
            // Without the Redis record, no coupon processing happens and commissionFee stays zero.
            log.error("Processing old coupon / new coupons: " + txn.getOrderId() + ", can not find redis transaction order");
        }

        // Example: add 100, sub 1.50, rebate 0, commission -2.00 gives 96.50. The stored amount is
        // then rounded to two places, half up.
        BigDecimal updateMoney = addMoney.subtract(subMoney).add(rebateMoney).add(commissionFee);
        OrgWallet updateWallet = new OrgWallet();
        updateWallet.setAccountCode(wallet.getAccountCode());
        updateWallet.setAmount(wallet.getAmount().add(updateMoney).setScale(2, BigDecimal.ROUND_HALF_UP));
        updateWallet.setUnavailableAmount(wallet.getUnavailableAmount());
        String updateDate = UTCTime.getUTCTime();
        updateWallet.setModifyDate(updateDate);
        // Success needs exactly one updated row. Only then is the main transaction's detail
        // written with the full delta, matching the new stored amount.
        int res = orgWalletMapper.updateWallet(updateWallet);

        if (1 == res) {
            addWalletDetail(txn, wallet, updateMoney, BigDecimal.ZERO);
            return true;
        } else {
            log.error(LogBuilder
                    .buildLogInfo("in updateWalletAmountByCode ", "WalletTransactionModule",
                            "updateWalletAmountByCode return false ", " order is " + txn.getOrderId()));
            return false;
        }
    }

    /**
     * Splits money between available and unavailable; no coupon processing happens here. The same
     * preconditions as updateWalletAmountByCode apply: non-null addMoney and subMoney. A false
     * result also does not roll back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = Exception.class)
    public boolean updateWalletUnavailableAmountByCode(TransactionOrder txn, BigDecimal addMoney, BigDecimal subMoney,
                                                       BigDecimal rebateMoney, boolean isPayerFee) {
        // 获取账户金额
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCodeForUpdate(txn.getAccountCode());

        TransactionOrder specialTxn = processFeeOrRebate(txn, subMoney, rebateMoney, isPayerFee);
        if (specialTxn == null) {
            return false;
        }
        rebateMoney = rebateMoney == null ? BigDecimal.ZERO : rebateMoney;
        if (specialTxn.getOrderId() != null) {
            // The fee detail shows -subMoney on the available side. The rebate detail shows the
            // rebate on the unavailable side.
            if (TransactionTypeEnum.fromDesc(specialTxn.getType()).equals(TransactionTypeEnum.TransactionFee)) {
                addWalletDetail(specialTxn, wallet, subMoney.negate(), BigDecimal.ZERO);
            } else if (TransactionTypeEnum.fromDesc(specialTxn.getType()).equals(TransactionTypeEnum.Rebate)) {
                addWalletDetail(specialTxn, wallet, BigDecimal.ZERO, rebateMoney);
            }
        }
        BigDecimal updateMoney;
        BigDecimal updateUnavailableMoney;

        // Payer pays the fee: available stays put and unavailable gains add plus rebate. Example:
        // 100 and 0.80 gives +100.80. Otherwise the fee comes off available and add goes to
        // unavailable, ignoring the rebate. Example: add 100, sub 1.50 gives -1.50 and +100.00.
        if (isPayerFee) {
            updateMoney = BigDecimal.ZERO;
            updateUnavailableMoney = addMoney.add(rebateMoney).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            updateMoney = subMoney.negate().setScale(2, BigDecimal.ROUND_HALF_UP);

            updateUnavailableMoney = addMoney.setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        OrgWallet updateWallet = new OrgWallet();
        updateWallet.setAccountCode(wallet.getAccountCode());
        updateWallet.setAmount(wallet.getAmount().add(updateMoney).setScale(2, BigDecimal.ROUND_HALF_UP));
        updateWallet.setUnavailableAmount(wallet.getUnavailableAmount().add(updateUnavailableMoney).setScale(2,
                BigDecimal.ROUND_HALF_UP));
        String updateDate = UTCTime.getUTCTime();
        updateWallet.setModifyDate(updateDate);
        int res = orgWalletMapper.updateWallet(updateWallet);

        if (1 == res) {
            // Detail balances are the snapshot plus both deltas, i.e. the stored values just
            // written.
            addWalletDetail(txn, wallet, updateMoney, updateUnavailableMoney);
            return true;
        } else {
            log.error(LogBuilder.buildLogInfo("in updateWalletUnavailableAmountByCode ", "WalletTransactionModule",
                    "updateWalletUnavailableAmountByCode return false ", " order is " + txn.getOrderId()));
            return false;
        }
    }

    /**
     * Three outcomes. When the merchant bears the fee, a TransactionFee record of -subMoney (1.50
     * becomes -1.50) is inserted. When the payer pays, a Rebate record is inserted if a rebate is
     * given, else a blank order with a null id is returned. A failed insert returns null.
     */
    @Override
    public TransactionOrder processFeeOrRebate(TransactionOrder txn, BigDecimal subMoney,
                                               BigDecimal rebateMoney, boolean isPayerFee) {
        TransactionOrder transactionOrder = null;
        // 处理手续费
        if (!isPayerFee) {
            transactionOrder = addRelatedTransactionRecord(txn, subMoney.negate(), TransactionTypeEnum.TransactionFee);
            if (transactionOrder == null) {
                log.error("addRelatedTransactionRecord failed, order is " + txn.getOrderId());
            }
        } else {
            if (rebateMoney != null) {
                transactionOrder = addRelatedTransactionRecord(txn, rebateMoney, TransactionTypeEnum.Rebate);
                if (transactionOrder == null) {
                    log.error("addRelatedTransactionRecord failed, order is " + txn.getOrderId());
                }
            } else {
                transactionOrder = new TransactionOrder();
            }
        }
        return transactionOrder;
    }

    /**
     * Re-reads the Redis record and sorts the used coupons by issuer. Coupons not found by id, or
     * from other issuers, are skipped. If two coupons share an issuer, the later one wins. Any
     * exception, including a bad originalAmount string, is rethrown as IllegalStateException. That
     * makes the calling transactional method roll back.
     */
    private TransactionOrder processNewCoupons(TransactionOrder order) {
        try {
            log.info("Processing New Coupon method: " + order.getOrderId());

            Gson gson = new Gson();
            TransactionOrderRedis orderInRedis = transactionNosql.getTransactionInfo(order.getNonce());
            if (orderInRedis == null) {

                log.error("ProcessNewCoupons: Can't find order in redis when process txn with new coupons, orderId: {}",
                        order.getOrderId());
                return null;
            }
            AppStaticPayCoupon[] coupons = gson.fromJson(orderInRedis.getCoupons(), AppStaticPayCoupon[].class);
            if (!ArrayUtils.isNotEmpty(coupons)) {
                return null;
            }

            AppCouponDO merchantCoupon = null;
            AppCouponTakeDO merchantCouponTake = null;
            AppCouponDO qddCoupon = null;
            AppCouponTakeDO qddCouponTake = null;
            for (AppStaticPayCoupon usedCoupon : coupons) {
                AppCouponDO coupon = appCouponMapper.getCouponById(usedCoupon.getCouponId());
                if (coupon != null) {
                    AppCouponTakeDO couponTake = appCouponMapper.getCouponTakeById(usedCoupon.getCouponTakeId());
                    if (coupon.getIssuer().equals(CouponIssuerEnum.MERCHANT.getCode())) {
                        merchantCoupon = coupon;
                        merchantCouponTake = couponTake;
                    } else if (coupon.getIssuer().equals(CouponIssuerEnum.MONEY_MORE.getCode())) {
                        qddCoupon = coupon;
                        qddCouponTake = couponTake;
                    }
                }
            }

            // Both the original amount and at least one recognised coupon are needed; otherwise
            // there is no commission.
            if (orderInRedis.getOriginalAmount() != null
                    && (merchantCoupon != null || qddCoupon != null)) {
                List<TransactionOrder> commissionAndAllowanceTnxs = appPaymentService.processCouponAndCommissionAndAllowance(
                        new BigDecimal(orderInRedis.getOriginalAmount()), order, merchantCoupon,
                        merchantCouponTake, qddCoupon, qddCouponTake, order.getMerchantReference()
                );
                log.info("ProcessNewCoupons: processed new coupons for order = " + order.getOrderId()
                        + ", merchantCoupon = " + merchantCoupon
                        + ", merchantCouponTake = " + merchantCouponTake
                        + ", qddCoupon = " + qddCoupon
                        + ", qddCouponTake = " + qddCouponTake);

                // singleOption is empty for zero or several Commission records, so the result is
                // null in both cases. Allowance records returned alongside are not passed back.
                return io.vavr.collection.List.ofAll(commissionAndAllowanceTnxs)
                        .filter(it -> it.getType().equalsIgnoreCase(TransactionTypeEnum.Commission.getDesc()))
                        .singleOption()
                        .getOrNull();
            } else {
                return null;
            }
        } catch (Exception ex) {
            log.error("ProcessNewCoupons: , message = " + ex.getMessage()
                    + ", ex = " + String.join("\n",
                    io.vavr.collection.List.ofAll(Arrays.asList(ex.getStackTrace()))
                            .map(StackTraceElement::toString)
                            .toJavaList()
            ));
            throw new IllegalStateException("ProcessNewCoupons: order " + order.getOrderId(), ex);
        }
    }

    /**
     * Only customer order ids starting with VG, in any case, are considered. If the lookup by
     * customer order id gives null, the order found by this transaction's id is used instead. The
     * fee's sign picks Commission or Allowance, and the record's amount is the negated fee. A
     * failed insert also ends in null.
     */
    private TransactionOrder processCoupon(TransactionOrder txn) {

        //combine from vgOrder-goods-ticket
        TransactionOrder commissionTxn = Option.of(txn.getCustomerOrderId())
                .filter(it -> it.toUpperCase().startsWith("VG"))
                .map(it -> virtualGoodsOrderMapper.selectOneByOrderId(it))
                .map(it -> Option.of(it).getOrElse(virtualGoodsOrderMapper.selectByTxnId(txn.getOrderId())))
                .flatMap(Option::of)
                .flatMap(it -> calcCommissionFee(txn, it))
                .map(it -> addRelatedTransactionRecord(txn, it.negate(), checkType(it)))
                .getOrNull();
        if (commissionTxn != null) {
            log.info("Creating commission transaction: " + commissionTxn.toString());
            return commissionTxn;
        } else {
            log.debug("cannot find goods order with transaction: " + txn.toString());
            return null;
        }
    }

    /**
     * Zero counts as Commission, so a zero fee still inserts a Commission record of amount 0.
     */
    private static TransactionTypeEnum checkType(BigDecimal subMoneyAmount) {
        return subMoneyAmount.compareTo(BigDecimal.ZERO) >= 0 ? TransactionTypeEnum.Commission : TransactionTypeEnum.Allowance;
    }

    /**
     * Empty means no commission applies: a category outside the listed ones, no pre-coupon row, or
     * no items JSON. Each case's value is an already-built Option. So the work in both branches
     * runs before the match picks one.
     */
    @Override
    public Option<BigDecimal> calcCommissionFee(TransactionOrder txn, VirtualGoodsOrder it) {
        Gson gson = new Gson();
        Type resultType = new TypeToken<List<Map<String, String>>>() {
        }.getType();

        log.info("Calculating Commission Fee of " + txn.toString());

        return API.Match(it.getCategory()).of(
                API.Case(API.$(VirtualGoodsEnum.PRE_COUPON.getCode()),

                        Option.of(it.getItemId())
                                .map(preCouponMapper::selectByGoodsId)
                                .flatMap(Option::of)
                                .map(preCouponDO -> Option.of(preCouponDO)
                                        .filter(p -> p.getFeeRate().compareTo(BigDecimal.ZERO) > 0 || p.getFixedFee().compareTo(BigDecimal.ZERO) > 0)
                                        .map(p -> CouponHelper.calcServiceFee(txn.getAmount(), p))
                                        .getOrElse(Option.of(virtualGoodsMapper.getGoodsBenefit(it.getItemId().intValue()))
                                                .map(fee -> fee.multiply(new BigDecimal(it.getQuantity()))).getOrElse(BigDecimal.ZERO)
                                        )
                                )
                ),
                API.Case(API.$(
                        Predicates.isIn(
                                VirtualGoodsEnum.TICKET.getCode(),
                                VirtualGoodsEnum.MALL.getCode(),
                                VirtualGoodsEnum.INSURANCE.getCode())),

                        Option.of(it.getItems())
                                .map(jsonString -> gson.<List<Map<String, String>>>fromJson(jsonString, resultType))
                                .map(io.vavr.collection.List::ofAll)
                                .map(items -> items.map(item ->
                                        Option.of(virtualGoodsMapper.findOne(Integer.parseInt(item.get("itemId"))))
                                                .filter(virtualGoods -> io.vavr.collection.List.of(3, 6, 11).contains(virtualGoods.getCategory()))
                                                .map(good -> Option.of(good)
                                                        .map(VirtualGoods::getDetailId)
                                                        .map(ticketMapper::getTicketsById)
                                                        .flatMap(Option::of)
                                                        .map(ticketDO -> API.Match(ticketDO.getCommissionType()).of(
                                                                API.Case(API.$(1), () -> CouponHelper.calcServiceFee(ticketDO)),
                                                                API.Case(API.$(2), () -> virtualGoodsMapper.getGoodsBenefit(good.getId()).setScale(2, RoundingMode.HALF_UP)),
                                                                API.Case(API.$(), () -> BigDecimal.ZERO)
                                                        ))
                                                        .getOrElse(BigDecimal.ZERO)
                                                ).flatMap(Option::of)
                                                .getOrElse(BigDecimal.ZERO)
                                                .multiply(new BigDecimal(Integer.parseInt(item.get("quantity"))))
                                ).fold(BigDecimal.ZERO, BigDecimal::add))
                                .map(fee -> fee.setScale(5, RoundingMode.HALF_UP))
                ),
                API.Case(API.$(), Option.of(null))
        );
    }

    /**
     * Builds a child order copying the parent's currency, organisation, user, gateway, account and
     * payment method. The nonce is set to the parent's order id. Returns null unless the insert
     * affects exactly one row.
     */
    @Override
    public TransactionOrder addRelatedTransactionRecord(TransactionOrder txn, BigDecimal money,
                                                        TransactionTypeEnum typeEnum) {
        log.info("Adding related order " + txn.toString());

        String payeaseNo = walletPayEaseModule.getPayeaseNoByAccountCode(txn.getAccountCode());
        boolean isPayease = false;
        // isPayease is true only for a non-blank payment method that equals the PAYEASE flag,
        // ignoring case.
        if (StringUtils.isNotBlank(txn.getPaymentMethod())) {
            isPayease = PaymentType.PAYEASE.getFlag().equalsIgnoreCase(txn.getPaymentMethod());
        }

        TransactionOrder transaction = new TransactionOrder();
        // The id combines the payease number, the payease flag, a counter from the NoSQL module
        // and SYSTEM_ENV.
        transaction.setOrderId(GenerateTransactionOrderId.getTransactionOrderId(payeaseNo, isPayease, noSqlServiceModule.getAutoIncrementOrderID(), SYSTEM_ENV));
        transaction.setNonce(txn.getOrderId());
        transaction.setType(typeEnum.getDesc());
        transaction.setInApp(txn.getInApp());
        transaction.setCreateDate(UTCTime.getUTCTime());
        transaction.setAmount(money);
        transaction.setCurrency(txn.getCurrency());
        transaction.setPayCurrency(txn.getPayCurrency());
        transaction.setOrganisationId(txn.getOrganisationId());
        transaction.setUserId(txn.getUserId());
        // DD payments mark the child success; any other method copies the parent's status.
        transaction.setStatus(
                PaymentType.DD.getFlag().equalsIgnoreCase(txn.getPaymentMethod()) ? TransactionStatus.success : txn.getStatus());
        transaction.setGateway(txn.getGateway());
        transaction.setReturnUrl("");
        transaction.setCallbackUrl("");
        transaction.setAccountCode(txn.getAccountCode());
        transaction.setCustomerOrderId(txn.getCustomerOrderId());
        transaction.setPaymentMethod(txn.getPaymentMethod());
        transaction.setModifyDate(UTCTime.getUTCTime());

        int res = transactionOrderMapper.insert(transaction);
        if (1 == res) {
            return transaction;
        } else {
            log.info("Adding related order failed " + txn.toString());
            return null;
        }
    }

    /**
     * Balances are the passed wallet's amounts plus the deltas, so the wallet must be the snapshot
     * taken before the update. Any exception is logged and rethrown.
     */
    private boolean addWalletDetail(TransactionOrder txn, OrgWallet wallet, BigDecimal updateMoney,
                                    BigDecimal updateUnavailableMoney) {
        try {
            WalletDetail walletDetail = new WalletDetail();
            walletDetail.setCode(txn.getAccountCode());
            // Any failure here, such as an unrecognised currency, lands in the catch and is
            // rethrown.
            walletDetail.setCurrency(CurrencyType.getEnum(txn.getCurrency()).getId());
            walletDetail.setAvailableBalance(wallet.getAmount().add(updateMoney.setScale(2, BigDecimal.ROUND_HALF_UP)));
            walletDetail.setUnavailableBalance(
                    wallet.getUnavailableAmount().add(updateUnavailableMoney.setScale(2, BigDecimal.ROUND_HALF_UP)));
            walletDetail.setTransactionId(txn.getOrderId());
            walletDetail.setTransactionType(txn.getType());
            // The transaction's own amount is stored, not the balance delta; for the main
            // transaction these can differ.
            walletDetail.setTransactionAmount(txn.getAmount());
            walletDetail.setCreateDate(UTCTime.getUTCTime());
            // False when saveOne does not affect exactly one row. Every caller in this class
            // discards the result.
            return walletDetailMapper.saveOne(walletDetail) == 1;
        } catch (Exception ex) {
            log.error("walletDetailMapper.saveOne cause exception", ex);
            throw new IllegalStateException("walletDetailMapper.saveOne cause exception", ex);
        }
    }

}
