/*
 * Moves money between organisation wallets for in-app payments: balance transfers, direct-debit
 * payments that draw on the payer's credit, gateway payments started through OrderController,
 * top-ups, red packets and later direct-debit status reports. Most transfer methods follow one
 * sequence: reject a nonce already used by a successful order, spin on a key named after the payer
 * wallet, read both wallets for update, insert a main TransactionOrder, then make each balance
 * change as an update call paired with a wallet detail row. checkCoupons prices up to two coupons
 * beforehand, and processCouponAndCommissionAndAllowance afterwards writes the fee orders and
 * marks the coupon takes used.
 */
package net.misara.merchant.service;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.misara.common.controller.event.UserVerifyBankAccount;
import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.AppGoodApplicableUserStatus;
import net.misara.common.domain.AppGoodFeeGoodType;
import net.misara.common.domain.AppGoodFeeType;
import net.misara.common.domain.AppPrizeType;
import net.misara.common.domain.BankAccountStatusEnum;
import net.misara.common.domain.CouponIssuerEnum;
import net.misara.common.domain.CouponStatusEnum;
import net.misara.common.domain.CouponTakeStatusEnum;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PaymentHostedType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.SettleStatusEnum;
import net.misara.common.domain.SettleTypeEnum;
import net.misara.common.domain.TransactionSourceEnum;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.exception.MisaraException;
import net.misara.common.model.AppCouponDO;
import net.misara.common.model.AppCouponTakeDO;
import net.misara.common.model.AppGoodApplicableUser;
import net.misara.common.model.AppGoodFee;
import net.misara.common.model.AppPrizeDO;
import net.misara.common.model.AppPrizeItemDO;
import net.misara.common.model.BankAccount;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.WalletDetail;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.CouponHelper;
import net.misara.common.util.FinancialUtils;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.OrderController;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletWithOrderResponse;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.PaymentFactory;
import net.misara.merchant.controller.payment.pay.impl.polipay.ResponsePoliPayBody;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;
import net.misara.merchant.controller.payment.schema.AuthRequest;
import net.misara.merchant.controller.payment.schema.AuthResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.controller.payment.schema.ResponseGateWayData;
import net.misara.merchant.controller.payment.schema.TransactionCouponInfo;
import net.misara.merchant.model.DDRequest;
import net.misara.merchant.model.DDResponse;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.model.PrepaidWallet;
import net.misara.merchant.repository.AppCouponMapper;
import net.misara.merchant.repository.AppGoodFeeMapper;
import net.misara.merchant.repository.AppRaffleMapper;
import net.misara.merchant.repository.BankAccountMapper;
import net.misara.merchant.repository.DDPaymentOrderMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PreCouponMapper;
import net.misara.merchant.repository.PrepaidWalletMapper;
import net.misara.merchant.repository.SettleOrderMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.repository.WalletDetailMapper;
import net.misara.merchant.service.impl.EventRegisterModule;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Registered as the bean named appPaymentService. All collaborators are field-injected and the
 * class keeps no per-call fields, so state between the steps of one payment travels only through
 * the OrgWallet and TransactionOrder objects handed from method to method.
 */
@Service("appPaymentService")
public class AppPaymentServiceImpl implements AppPaymentService {
    private final static Logger log = LoggerFactory.getLogger(AppPaymentServiceImpl.class);
    /**
     * Passed to generateOrderId and generateDDOrderId, which hand it to GenerateTransactionOrderId
     * together with the counter value, so the order ids built here depend on the configured
     * system.env property.
     */
    @Value("${system.env}")
    private String SYSTEM_ENV;
    /**
     * Set as the callback URL on every DDRequest built by the direct-debit payment methods,
     * whether that request is sent through cfgTokenService or stored through ddPaymentOrderMapper.
     */
    @Value("${cfg.callback_url}")
    private String CFG_CALLBACK_URL;//CFG的回调地址
    /**
     * Read only to fetch a PrepaidWallet's validTo when deciding whether a merchant coupon take
     * keeps the coupon's prepaid wallet code.
     */
    @Autowired
    PrepaidWalletMapper prepaidWalletMapper;
    @Autowired
    IBankAccountModule bankAccountModule;
    @Autowired
    private SettleOrderMapper settleOrderMapper;
    @Autowired
    private PreCouponMapper preCouponMapper;
    @Autowired
    private ConfigurationMapper configurationMapper;
    @Autowired
    private DDPaymentOrderMapper ddPaymentOrderMapper;
    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;
    @Autowired
    private VirtualGoodsMapper virtualGoodsMapper;
    @Autowired
    private IGateWayDataModule gateWayDataModule;
    /**
     * Supplies the per-wallet lock (lockKey), the two order id counters and the coupon-take new
     * markers; the lock it grants is released through noSqlModule.delKey rather than through this
     * module.
     */
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;
    @Autowired
    private IOrganisationModule organisationModule;
    @Autowired
    private ITransactionOrderModule transactionOrderModule;
    @Autowired
    private OrgWalletMapper orgWalletMapper;
    @Autowired
    private WalletDetailMapper walletDetailMapper;
    @Autowired
    private INotificationModule notificationModule;
    /**
     * Releases the payer-wallet lock key in the finally blocks and increments the per-coupon,
     * per-user usage counters.
     */
    @Autowired
    private INoSqlModule noSqlModule;
    @Autowired
    private AsyncService asyncService;
    @Autowired
    private BankAccountMapper bankAccountMapper;
    @Autowired
    private IEWalletPermissionModule eWalletPermissionModule;
    /**
     * Called in-process by the gateway payment methods: dealWithRes creates the authorisation and
     * its nonce, and gatewaydata turns that nonce into gateway data for the chosen payment method.
     */
    @Autowired
    private OrderController orderController;
    @Autowired
    private PaymentFactory paymentFactory;
    /**
     * Chooses the fee module from the order's payment method string; its subMoney result is the
     * fee later deducted from the payee wallet.
     */
    @Autowired
    private MarginFactory marginFactory;
    /**
     * Turns a fee amount into its own fee order through processFeeOrRebate and computes commission
     * for a virtual goods order through calcCommissionFee.
     */
    @Autowired
    private IWalletTransactionModule walletTransactionModule;
    @Autowired
    private IEmailModule emailModule;
    @Autowired
    private CFGTokenService cfgTokenService;
    @Autowired
    private EventRegisterModule eventRegisterModule;
    @Autowired
    private AppRaffleMapper appRaffleMapper;
    /**
     * Coupon and coupon-take reads and writes, plus the applicable-user rows that
     * removeGoodApplicableUser closes after a coupon is used.
     */
    @Autowired
    private AppCouponMapper appCouponMapper;
    @Autowired
    private AppGoodFeeMapper appGoodFeeMapper;

    /**
     * Validates the caller's coupons and prices them. At most two coupons are accepted, at most
     * one issued by MONEY_MORE and one by MERCHANT; a coupon with any other issuer passes the
     * checks but is not applied. The first failure returns a result holding only an error code,
     * with payAmount unset. A null or empty list returns SUCCESS with payAmount equal to amount.
     * Non-takable coupons get a new UNUSED take inserted on the way, and those inserts are not
     * undone here when a later coupon in the list fails.
     */
    @Override
    public TransactionCouponInfo checkCoupons(String payerId, String payerWalletId, String payeeId, String payeeWalletId, BigDecimal amount, List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons) {
        TransactionCouponInfo couponInfo = new TransactionCouponInfo();
        // Starts as the full amount and is reduced by each applied coupon in turn.
        BigDecimal payAmount = amount;
        // Each issuer has one slot for a coupon and its take; a filled slot is what rejects a
        // second coupon from the same issuer.
        AppCouponDO merchantCoupon = null;
        AppCouponTakeDO merchantCouponTake = null;
        AppCouponDO qddCoupon = null;
        AppCouponTakeDO qddCouponTake = null;
        if (CollectionUtils.isNotEmpty(coupons)) {
            // A list longer than two is rejected before any lookup, so no take is inserted for it.
            if (coupons.size() > 2) {
                log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", too many coupons, max = 2, actual = " + coupons.size());
                couponInfo.setCode(ResCode.APP_COUPON_TOO_MANY);
                return couponInfo;
            }
            for (AppStaticPayCoupon payCoupon : coupons) {
                AppCouponDO coupon = appCouponMapper.getCouponById(payCoupon.getCouponId());
                if (coupon == null) {
                    log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", coupon does not exist, id = " + payCoupon.getCouponId());
                    couponInfo.setCode(ResCode.APP_COUPON_NOT_EXIST);
                    return couponInfo;
                }
                // A disabled coupon is reported with the same code as a missing one, so callers
                // cannot tell the two cases apart.
                if (coupon.getStatus() == CouponStatusEnum.DISABLED.getCode()) {
                    log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", coupon is disabled, id = " + payCoupon.getCouponId());
                    couponInfo.setCode(ResCode.APP_COUPON_NOT_EXIST);
                    return couponInfo;
                }
                // One timestamp string serves the validity window check, the usable-take lookup
                // and the dates on any new take, so all of them agree within this call.
                String utcNowStr = UTCTime.getUTCTime();
                //非可领取的优惠券需要判断时间
                if (!coupon.getTakable()) {
                    // A bound, or the current time, that parses to null skips that side of the
                    // window; for example a coupon with no validTo does not expire here. Takable
                    // coupons skip this block and instead pass utcNowStr to the take lookup.
                    ZonedDateTime utcNow = UTCTime.utcStringToZonedDateTime(utcNowStr);
                    ZonedDateTime validFrom = UTCTime.utcStringToZonedDateTime(coupon.getValidFrom());
                    ZonedDateTime validTo = UTCTime.utcStringToZonedDateTime(coupon.getValidTo());
                    // Both tests are strict: a payment at exactly validFrom or exactly validTo
                    // passes, because isBefore and isAfter are false for equal instants.
                    if (validFrom != null && utcNow != null && utcNow.isBefore(validFrom)) {
                        log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", coupon has not started yet, id = " + payCoupon.getCouponId());
                        couponInfo.setCode(ResCode.APP_COUPON_IS_OUT_OF_VALID_TIME_RANGE);
                        return couponInfo;
                    }
                    if (validTo != null && utcNow != null && utcNow.isAfter(validTo)) {
                        log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", coupon is expired, id = " + payCoupon.getCouponId());
                        couponInfo.setCode(ResCode.APP_COUPON_IS_OUT_OF_VALID_TIME_RANGE);
                        return couponInfo;
                    }
                }
                // 钱多多或者钱多多最优可领券
                if (coupon.getIssuer() == CouponIssuerEnum.MONEY_MORE.getCode()) {
                    // A second MONEY_MORE coupon in the same list is rejected, including the same
                    // coupon id given twice.
                    if (qddCoupon != null) {
                        log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", too many qdd coupon, existed qdd coupon id = " + qddCoupon.getId() + ", current qdd coupon id = " + coupon.getId());
                        couponInfo.setCode(ResCode.APP_COUPON_ONE_QDD_COUPON_ONLY);
                        return couponInfo;
                    }
                    // A takable coupon must already have a usable take for this payer; the take
                    // found is reused and later marked used, so nothing is inserted in this
                    // branch.
                    if (Boolean.valueOf(true).equals(coupon.getTakable())) {
                        AppCouponTakeDO couponTake = appCouponMapper.getUsableCouponTakeByCouponIdAndUserIdAndValidDate(coupon.getId(), payerId, utcNowStr);
                        if (couponTake == null) {
                            log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", no usable qdd coupon taken, qdd coupon id = " + coupon.getId());
                            couponInfo.setCode(ResCode.APP_COUPON_NOT_EXIST);
                            return couponInfo;
                        }
                        qddCouponTake = couponTake;
                        qddCoupon = coupon;
                    } else {
                        // Stock is enforced only when number is positive; null or zero leaves the
                        // coupon uncapped. With number 5 and 5 assigned takes the test is 5 >= 5,
                        // so the coupon is refused with FAIL.
                        if (coupon.getNumber() != null && coupon.getNumber() > 0) {
                            int takesCount = appCouponMapper.countAssignedCouponTakesByCouponId(coupon.getId());
                            if (takesCount >= coupon.getNumber()) {
                                log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", non takable coupon id = " + coupon.getId() + " is out of stock, number = " + coupon.getNumber() + ", takes count = " + takesCount);
                                couponInfo.setCode(ResCode.FAIL);
                                return couponInfo;
                            }
                        }
                        // A non-takable coupon is claimed on the spot by inserting an UNUSED take
                        // for the payer; processCouponAndCommissionAndAllowance later sets it to
                        // USED by its id.
                        qddCouponTake = AppCouponTakeDO.builder()
                                .couponId(coupon.getId())
                                .userId(payerId)
                                .status(CouponTakeStatusEnum.UNUSED.getCode())
                                .takenOn(utcNowStr)
                                .activatedOn(utcNowStr)
                                .deleted(false)
                                .createdOn(utcNowStr)
                                .build();
                        int insertResult = appCouponMapper.insertCouponTake(qddCouponTake);
                        // A non-positive insert count counts as failure; whether takes inserted
                        // earlier in this call are rolled back depends on the caller's
                        // transaction.
                        if (insertResult <= 0) {
                            log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", failed to insert coupon take for qdd non takable coupon, qdd coupon id = " + coupon.getId());
                            couponInfo.setCode(ResCode.FAIL);
                            return couponInfo;
                        }
                        qddCoupon = coupon;
                    }
                } else if (coupon.getIssuer() == CouponIssuerEnum.MERCHANT.getCode()) {
                    // Merchant coupons are refused outright when the caller disallows them, before
                    // the duplicate check.
                    if (!allowMerchantCoupons) {
                        log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", merchant coupon cannot be used, coupon id = " + coupon.getId());
                        couponInfo.setCode(ResCode.APP_COUPON_MERCHANT_COUPON_NOT_ALLOWED);
                        return couponInfo;
                    }
                    // Only one merchant coupon is allowed per payment; a second one ends the check
                    // with its own code.
                    if (merchantCoupon != null) {
                        log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", too many merchant coupon, existed qdd coupon id = " + merchantCoupon.getId() + ", current merchant coupon id = " + coupon.getId());
                        couponInfo.setCode(ResCode.APP_COUPON_ONE_MERCHANT_COUPON_ONLY);
                        return couponInfo;
                    }
                    // Same rule as the MONEY_MORE branch: a takable merchant coupon needs an
                    // existing usable take for the payer.
                    if (Boolean.valueOf(true).equals(coupon.getTakable())) {
                        AppCouponTakeDO couponTake = appCouponMapper.getUsableCouponTakeByCouponIdAndUserIdAndValidDate(coupon.getId(), payerId, utcNowStr);
                        if (couponTake == null) {
                            log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", no usable merchant coupon taken, merchant coupon id = " + coupon.getId());
                            couponInfo.setCode(ResCode.APP_COUPON_NOT_EXIST);
                            return couponInfo;
                        }
                        merchantCouponTake = couponTake;
                        merchantCoupon = coupon;
                    } else {
                        // Stock check identical to the MONEY_MORE branch; a null or non-positive
                        // number leaves the coupon uncapped.
                        if (coupon.getNumber() != null && coupon.getNumber() > 0) {
                            int takesCount = appCouponMapper.countAssignedCouponTakesByCouponId(coupon.getId());
                            if (takesCount >= coupon.getNumber()) {
                                log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", non takable coupon id = " + coupon.getId() + " is out of stock, number = " + coupon.getNumber() + ", takes count = " + takesCount);
                                couponInfo.setCode(ResCode.FAIL);
                                return couponInfo;
                            }
                        }
                        // Unlike the MONEY_MORE take, a merchant take may carry the coupon's
                        // prepaid wallet code. The chain yields true, keeping the code, when the
                        // coupon has no code, the prepaid wallet is not found or its validTo is
                        // null; it yields false, storing null, only when validTo compares less
                        // than or equal to the current UTC string, ignoring case. That string
                        // comparison orders times correctly only when both use the same
                        // fixed-width format.
                        merchantCouponTake = AppCouponTakeDO.builder()
                                .couponId(coupon.getId())
                                .userId(payerId)
                                .status(CouponTakeStatusEnum.UNUSED.getCode())
                                .takenOn(utcNowStr)
                                .activatedOn(utcNowStr)
                                .deleted(false)
                                .createdOn(utcNowStr)
                                .prepaidWalletCode(Option.of(coupon)
                                        .map(AppCouponDO::getPrepaidWalletCode)
                                        .flatMap(Option::of)
                                        .map(it -> prepaidWalletMapper.getPrepaidWallet(it))
                                        .flatMap(Option::of)
                                        .map(PrepaidWallet::getValidTo)
                                        .flatMap(Option::of)
                                        .map(it -> it.compareToIgnoreCase(UTCTime.getUTCTime()) > 0)
                                        .getOrElse(true) ? coupon.getPrepaidWalletCode() : null
                                )
                                .build();
                        // The insert runs inside the caller's transaction, if any; a later coupon
                        // failure in this loop returns without removing this take.
                        int insertResult = appCouponMapper.insertCouponTake(merchantCouponTake);
                        if (insertResult <= 0) {
                            log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", failed to insert coupon take for merchant non takable coupon, merchant coupon id = " + coupon.getId());
                            couponInfo.setCode(ResCode.FAIL);
                            return couponInfo;
                        }
                        merchantCoupon = coupon;
                    }
                }
            }
        }
        // 商家券先使用，钱多多券挨着使用
        if (merchantCoupon != null) {
            // CouponHelper computes what remains to pay; a result of zero or below rejects the
            // whole payment with APP_COUPON_CANNOT_USE rather than letting it through free.
            BigDecimal payAmountAfterMerchantCoupon = CouponHelper.calcPayAmountForAppCoupon(payAmount, merchantCoupon);
            if (payAmountAfterMerchantCoupon.compareTo(BigDecimal.ZERO) <= 0) {
                log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", pay amount is less than or equal to 0 after using merchant coupon, merchant coupon id = " + merchantCoupon.getId());
                couponInfo.setCode(ResCode.APP_COUPON_CANNOT_USE);
                return couponInfo;
            }
            log.info("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", used merchant coupon id = " + merchantCoupon.getId() + ", amount = " + payAmount + ", pay amount = " + payAmountAfterMerchantCoupon);
            payAmount = payAmountAfterMerchantCoupon;
        }
        if (qddCoupon != null) {
            // Priced on the amount left after the merchant coupon, not on the original: if the
            // merchant coupon took 100 to 90, this call starts from 90.
            BigDecimal payAmountAfterQddCoupon = CouponHelper.calcPayAmountForAppCoupon(payAmount, qddCoupon);
            if (payAmountAfterQddCoupon.compareTo(BigDecimal.ZERO) <= 0) {
                log.error("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", pay amount is less than or equal to 0 after using qdd coupon, qdd coupon id = " + qddCoupon.getId());
                couponInfo.setCode(ResCode.APP_COUPON_CANNOT_USE);
                return couponInfo;
            }
            log.info("CheckCoupons: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", used qdd coupon id = " + qddCoupon.getId() + ", amount = " + payAmount + ", pay amount = " + payAmountAfterQddCoupon);
            payAmount = payAmountAfterQddCoupon;
        }
        // Reached only when every coupon passed; coupons and takes are returned together so the
        // caller can hand them unchanged to processCouponAndCommissionAndAllowance.
        couponInfo.setPayAmount(payAmount);
        couponInfo.setMerchantCoupon(merchantCoupon);
        couponInfo.setMerchantCouponTake(merchantCouponTake);
        couponInfo.setQddCoupon(qddCoupon);
        couponInfo.setQddCouponTake(qddCouponTake);
        couponInfo.setCode(ResCode.SUCCESS);
        return couponInfo;
    }

    /**
     * Pays from the payer's wallet balance to the payee with optional coupons and shipping fee,
     * returning the main order. Steps run in this order: nonce check, lock, wallet and
     * organisation checks, coupon pricing, limit and balance checks, main order, fee lookup,
     * balance moves, coupon and commission orders, fee order, status updates, callback and email.
     * Failures reported by code return normally, so writes made before them commit; an exception
     * marks the transaction rollback-only and returns null instead of a code.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = RuntimeException.class)
    public WalletToWalletWithOrderResponse payByMisaraForStatic(String payerId, String payerWalletId,
                                                                 String payeeId, String payeeWalletId, BigDecimal amount, BigDecimal shippingFee, List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons, String callbackUrl, String merchantReference, TransactionTypeEnum type,
                                                                 String nonce) {
        WalletToWalletWithOrderResponse walletToWalletResponse = new WalletToWalletWithOrderResponse();
        log.info("payByMisaraForStatic: start ==> payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId);
        // Checked before the try, so this return never touches the lock or the finally block.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            log.error("payByMisaraForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", amount must be positive, amount = " + amount);
            walletToWalletResponse.setCode(ResCode.FAIL);
            return walletToWalletResponse;
        }
        boolean locked = false;
        try {
            // Only an earlier order with this nonce whose status is success blocks the payment; a
            // pending or failed order with the same nonce, no order at all, or a null nonce each
            // yield an empty string and let it proceed.
            String tempNonce = Option.of(nonce)
                    .flatMap(it -> Option.of(transactionOrderModule.getOrderByNonce(it)))
                    .filter(it -> Option.of(it.getStatus())
                            .map(status -> status.equals(TransactionStatus.success))
                            .getOrElse(false))
                    .flatMap(it -> Option.of(it.getNonce()))
                    .getOrElse("");
            if (StringUtils.isNotBlank(tempNonce)) {
                log.error("payByMisaraForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", nonce exists: " + nonce);
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_TRANSACTION_ORDER_REPEATED);
                return walletToWalletResponse;
            } else {
                //making nonce could be empty check
                if (StringUtils.isBlank(nonce)) {
                    // A blank nonce is stored as an empty string; with the isNotBlank test above,
                    // a blank nonce can never block a payment, since any match would carry a blank
                    // nonce too.
                    nonce = "";
                }
            }
            //lock source key
            while (!noSqlServiceModule.lockKey(payerWalletId)) {
                // Polls every 10 ms with no timeout until the payer wallet key is free. The
                // finally block deletes the key on every exit from the try once it is held.
                Thread.sleep(10);
            }
            // Set only after the key is held, so returns before this point leave another caller's
            // lock untouched in the finally block.
            locked = true;
            //transfer
            OrgWallet payerWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payerWalletId);
            // Both rows are read with the for-update query while the payer key is held; the
            // returned objects are then advanced in memory by addWalletDetail after each balance
            // write.
            OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payeeWalletId);
            if (payerWallet == null || payeeWallet == null) {
                log.error("payByMisaraForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", payer wallet or payee wallet does not exist");
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }
            // A payee wallet whose organisation cannot be loaded is refused, reported with
            // APP_PAYMENT_PAYER_MUST_INDIVIDUAL.
            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId());
            if (payeeOrganisation == null) {
                log.error("payByMisaraForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", payee org does not exist, id = " + payeeWallet.getOrganisationId());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_MUST_INDIVIDUAL);
                return walletToWalletResponse;
            }
            // Coupons are priced while the payer key is held, so takes inserted by checkCoupons
            // belong to this transaction; an error code from it returns normally and those inserts
            // are not rolled back.
            TransactionCouponInfo couponInfo = this.checkCoupons(payerId, payerWalletId, payeeId, payeeWalletId, amount, coupons, allowMerchantCoupons);
            if (couponInfo.getCode() != ResCode.SUCCESS) {
                log.error("payByMisaraForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", failed to check coupons");
                walletToWalletResponse.setCode(couponInfo.getCode());
                return walletToWalletResponse;
            }
            // Shipping is added after the coupons and is not discounted; a null, zero or negative
            // shipping fee adds nothing. Example: amount 50 priced to 45 by coupons plus shipping
            // 5 gives payAmount 50.
            BigDecimal payAmount = couponInfo.getPayAmount().add(shippingFee != null && shippingFee.compareTo(BigDecimal.ZERO) > 0 ? shippingFee : BigDecimal.ZERO);
            // A null limitation means no cap; otherwise a payAmount above it is refused. Here the
            // limit is compared with the amount including shipping.
            if (Option.of(payeeWallet.getAmountLimitation()).map(it -> (it.compareTo(payAmount) < 0)).getOrElse(false)) {
                walletToWalletResponse.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
                return walletToWalletResponse;
            }
            // Balance check against the locked payer row; equal amounts pass, so a payer holding
            // exactly 50.00 can pay 50.00.
            if (payAmount.compareTo(payerWallet.getAmount()) > 0) {
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INSUFFICIENT_BALANCE);
                log.error("payByMisaraForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", misara balance is not enough, pay amount = " + payAmount + ", balance = " + payerWallet.getAmount());
                return walletToWalletResponse;
            }

            // The order is built as pending, and createMisaraTransaction has already sent the
            // payee a transfer notification by the time it returns, before any balance has moved.
            TransactionOrder payeeTnx = this.createMisaraTransaction(payeeWallet, payerWallet, payerId, payeeId, payAmount, callbackUrl, merchantReference, type, nonce);
            // Inserted before the fee lookup: if subMoney throws, the method returns
            // PRICING_PLAN_NOT_FOUND normally and the pending order stays in the committed
            // transaction.
            transactionOrderModule.addOrder(payeeTnx);
            // The payment method set by createMisaraTransaction is the lowercase MISARA flag,
            // which selects the fee module.
            IMarginModule marginModule = marginFactory.getMarginModule(payeeTnx.getPaymentMethod());
            BigDecimal subMoney;
            try {
                subMoney = marginModule.subMoney(payeeTnx, CurrencyType.getEnum(payeeTnx.getPayCurrency()));
                log.info("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", calculated dd transaction fee = $" + subMoney.toString());
            } catch (Exception ex) {
                log.error("Cannot find pricing plan for order:" + payeeTnx.toString());
                walletToWalletResponse.setCode(ResCode.PRICING_PLAN_NOT_FOUND);
                return walletToWalletResponse;
            }
            log.info("payByMisaraForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", inserted transaction");
            // The payee is credited first and each write is paired with its detail row, because
            // addWalletDetail advances the in-memory wallet that the next updateWalletAmount adds
            // to. The payer debit is rounded HALF_UP to two places: a payAmount of 10.005 debits
            // 10.01.
            updateWalletAmount(payeeWallet, payAmount);
            addWalletDetail(payeeWallet, payAmount, BigDecimal.ZERO, payeeTnx, false);
            // The payer's detail row is flagged isPayer, so its transaction amount is the negated
            // order amount rather than the rounded debit.
            updateWalletAmount(payerWallet, (payAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate()));
            addWalletDetail(payerWallet, (payAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate()), BigDecimal.ZERO, payeeTnx, true);

            // Receives the original amount, before coupons and without shipping, so discounts are
            // recomputed from the same base checkCoupons used; the orders returned are already
            // inserted.
            List<TransactionOrder> commissionAndAllowanceTnxs = this.processCouponAndCommissionAndAllowance(amount, payeeTnx, couponInfo.getMerchantCoupon(), couponInfo.getMerchantCouponTake(), couponInfo.getQddCoupon(), couponInfo.getQddCouponTake(), merchantReference);
            if (CollectionUtils.isNotEmpty(commissionAndAllowanceTnxs)) {
                for (TransactionOrder feeTnx : commissionAndAllowanceTnxs) {
                    // Commission orders carry negative amounts and allowance orders positive ones,
                    // so this one loop both deducts from and credits the payee.
                    updateWalletAmount(payeeWallet, feeTnx.getAmount());
                    addWalletDetail(payeeWallet, feeTnx.getAmount(), BigDecimal.ZERO, feeTnx, false);
                }
            }

            // Creates the fee order for subMoney; a null result throws, which the outer catch
            // turns into rollback-only and a null response.
            TransactionOrder transactionFeeTxn = walletTransactionModule.processFeeOrRebate(payeeTnx, subMoney, null, false);
            if (transactionFeeTxn == null) {
                throw new RuntimeException("Failed to insert transaction fee");
            }
            // The fee is deducted unconditionally here, so a zero fee still writes a zero change
            // and a detail row.
            updateWalletAmount(payeeWallet, (subMoney.negate()));
            addWalletDetail(payeeWallet, (subMoney.negate()), BigDecimal.ZERO, transactionFeeTxn, false);
            // The fee order and then the main order are marked success only after every balance
            // write has been made.
            transactionOrderModule.updateOrder(transactionFeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
            //update tnx state in db
            transactionOrderModule.updateOrder(payeeTnx.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
            // Callback and result email are queued last, after the status updates; the response
            // carries the whole order rather than only its id.
            asyncService.invokeCallback(payeeTnx, true);
            asyncService.sendResultEmail(payeeTnx);
            walletToWalletResponse.setOrder(payeeTnx);
            walletToWalletResponse.setCode(ResCode.SUCCESS);
            log.info("payByMisaraForStatic: end ==> payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId);
            return walletToWalletResponse;
        } catch (Exception ex) {
            // The stack trace is joined into the log line with newlines.
            log.error("payByMisaraForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", message = " + ex.getMessage() + ", ex = " + String.join("\n", io.vavr.collection.List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
            // Null is returned instead of a response with an error code, and the transaction is
            // rolled back.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return null;
        } finally {
            // 解锁
            if (locked) {
                // The key taken through noSqlServiceModule.lockKey is deleted through noSqlModule,
                // after the return value has been computed.
                noSqlModule.delKey(payerWalletId);
            }
        }
    }

    /**
     * Balance-to-balance payment without coupons, shipping fee or payee limit check. Commission
     * and the fee order apply only when type is not Transfer, though the fee is computed for every
     * type. Unlike the static variant, an exception is rethrown as a RuntimeException carrying the
     * original message and the original's cause, which rolls the transaction back through the
     * rollbackFor setting.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public WalletToWalletResponse payByMisara(String payerId, String payerWalletId, String payeeId, String payeeWalletId, BigDecimal amount, String couponTakenCodeOrCouponId, String callbackUrl, String merchantReference, TransactionTypeEnum type, String nonce) {
        WalletToWalletResponse walletToWalletResponse = new WalletToWalletResponse();
        log.info("Pay By Misara User Id: " + payerId);
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            log.error("payByMisara: amount must be positive, amount = " + amount + ", from " + payerWalletId + " to " + payeeWalletId);
            walletToWalletResponse.setCode(ResCode.FAIL);
            return walletToWalletResponse;
        }
        boolean locked = false;
        try {
            String tempNonce = Option.of(nonce)
                    .flatMap(it -> Option.of(transactionOrderModule.getOrderByNonce(it)))
                    .filter(it -> Option.of(it.getStatus())
                            .map(status -> status.equals(TransactionStatus.success))
                            .getOrElse(false))
                    .flatMap(it -> Option.of(it.getNonce()))
                    .getOrElse("");
            // Any non-empty nonce from a successful order blocks the payment, including one made
            // only of spaces, since equalsIgnoreCase compares with the empty string exactly.
            if (!tempNonce.equalsIgnoreCase("")) {
                log.error("This nonce is existed" + nonce);
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_TRANSACTION_ORDER_REPEATED);
                return walletToWalletResponse;
            } else {
                //making nonce could be empty check
                if (StringUtils.isBlank(nonce)) {
                    nonce = "";
                }
            }
            //lock source key
            while (!noSqlServiceModule.lockKey(payerWalletId)) {
                // Busy-waits in 10 ms steps with no timeout; the finally block deletes the key on
                // every exit once it is held.
                Thread.sleep(10);
            }
            locked = true;
            log.info("got the lock key from " + payerWalletId + " to " + payeeWalletId);
            //transfer
            OrgWallet payerWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payerWalletId);
            OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payeeWalletId);
            if (payerWallet == null || payeeWallet == null) {
                log.error("payerWallet == null || payeeWallet == null " + payerWalletId + " to " + payeeWalletId);
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }
            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId());
            if (payeeOrganisation == null) {
                log.error("payeeOrganisation == null " + payeeWallet.getOrganisationId());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_MUST_INDIVIDUAL);
                return walletToWalletResponse;
            }
            // No coupon pricing here, so the requested amount is the amount moved.
            BigDecimal payAmount = amount;
            if (payAmount.compareTo(payerWallet.getAmount()) > 0) {
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INSUFFICIENT_BALANCE);
                log.error("misara no enough money " + payAmount + " ====>>" + payerWallet.toString());
                return walletToWalletResponse;
            }
            //insert transaction
            TransactionOrder payeeTxn = this.createMisaraTransaction(payeeWallet, payerWallet, payerId, payeeId, payAmount, callbackUrl, merchantReference, type, nonce);
            // The nonce is stored on the order, so a later call with the same nonce finds this
            // order once it is marked success.
            transactionOrderModule.addOrder(payeeTxn);
            log.info("Added the txn, from " + payerWalletId + " to " + payeeWalletId);
            IMarginModule marginModule = marginFactory.getMarginModule(payeeTxn.getPaymentMethod());
            BigDecimal subMoney;
            try {
                // Computed before the type is checked, so a missing pricing plan stops a Transfer
                // too, returning PRICING_PLAN_NOT_FOUND after the pending order was inserted.
                subMoney = marginModule.subMoney(payeeTxn, CurrencyType.getEnum(payeeTxn.getPayCurrency()));
                log.info("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", calculated dd transaction fee = $" + subMoney.toString());
            } catch (Exception ex) {
                log.error("Cannot find pricing plan for order:" + payeeTxn.toString());
                walletToWalletResponse.setCode(ResCode.PRICING_PLAN_NOT_FOUND);
                return walletToWalletResponse;
            }
            // Same payee-then-payer order as the static variant, for the same reason:
            // addWalletDetail advances the in-memory balance that the next write builds on.
            updateWalletAmount(payeeWallet, payAmount);
            addWalletDetail(payeeWallet, payAmount, BigDecimal.ZERO, payeeTxn, false);
            updateWalletAmount(payerWallet, (payAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate()));
            addWalletDetail(payerWallet, (payAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate()), BigDecimal.ZERO, payeeTxn, true);

            // Transfers skip commission and the fee order entirely, so the payee keeps the full
            // amount.
            if (type != TransactionTypeEnum.Transfer) {
                // processCommission returns null when there is no reference, no matching virtual
                // goods order or no commission, and Option.of turns that into nothing to apply.
                // BigDecimal.equals is scale-sensitive, so an amount of 0.00 passes the zero
                // filter and posts a zero change.
                Option.of(this.processCommission(payeeTxn, merchantReference))
                        .filter(it -> !it.getAmount().equals(BigDecimal.ZERO))
                        .map(it -> {
                            updateWalletAmount(payeeWallet, it.getAmount());
                            addWalletDetail(payeeWallet, it.getAmount(), BigDecimal.ZERO, it, false);
                            return it.getAmount();
                        })
                        .getOrElse(BigDecimal.ZERO);

                // The fee order is created and deducted only for non-Transfer types, and is marked
                // success before the main order.
                TransactionOrder transactionFeeTxn = walletTransactionModule.processFeeOrRebate(payeeTxn, subMoney, null, false);
                if (transactionFeeTxn == null) {
                    throw new RuntimeException("add transaction fee error");
                }
                updateWalletAmount(payeeWallet, (subMoney.negate()));
                addWalletDetail(payeeWallet, (subMoney.negate()), BigDecimal.ZERO, transactionFeeTxn, false);
                transactionOrderModule.updateOrder(transactionFeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
            }
            //update tnx state in db
            transactionOrderModule.updateOrder(payeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
            asyncService.invokeCallback(payeeTxn, true);
            asyncService.sendResultEmail(payeeTxn);
            // Only the order id is returned, unlike the static variant which returns the whole
            // order.
            walletToWalletResponse.setTransactionId(payeeTxn.getOrderId());
            walletToWalletResponse.setCode(ResCode.SUCCESS);
            log.info("finished the transfer from " + payerWalletId + " to " + payeeWalletId + " order " + payeeTxn.getType());
            return walletToWalletResponse;
        } catch (Exception ex) {
            log.info(ex.getMessage(), ex);
            // The new exception keeps the original's message and cause; with rollbackFor
            // RuntimeException the whole transaction, including the inserted orders, is undone.
            throw new RuntimeException(ex.getMessage(), ex.getCause());
        } finally {
            // 解锁
            if (locked) {
                noSqlModule.delKey(payerWalletId);
            }
        }
    }

    /**
     * Starts a bank-account direct-debit transfer into the payee wallet. The payer wallet is
     * locked and checked, but no balance or credit of it is read or changed, and the main amount
     * is not credited here: the order is created as success and payByBNZResult credits the payee
     * when a success report arrives. Only commission and fee orders change the payee balance now.
     * There is no nonce check and no locked flag, so the finally block deletes the key on every
     * exit from the try.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public WalletToWalletResponse payByBNZBankAccount(String payerId, String payerWalletId, String payeeId,
                                                      String payeeWalletId, BigDecimal amount, String couponTakenCodeOrCouponId, String callbackUrl, String reference, String bankID, APPFuncType appFuncType) {
        WalletToWalletResponse walletToWalletResponse = new WalletToWalletResponse();
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            log.error("payByBNZBankAccount: amount must be positive, amount = " + amount + ", from " + payerWalletId + " to " + payeeWalletId);
            walletToWalletResponse.setCode(ResCode.FAIL);
            return walletToWalletResponse;
        }
        try {
            // Loops every 10 ms until the key is taken, with no timeout.
            while (!noSqlServiceModule.lockKey(payerWalletId)) {
                Thread.sleep(10);
            }
            //transfer
            OrgWallet payerWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payerWalletId);
            OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payeeWalletId);
            if (payerWallet == null || payeeWallet == null) {
                log.error("payerWallet == null || payeeWallet == null " + payerWalletId + " to " + payeeWalletId);
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }

            // A CNY wallet stands in for the organisation's primary currency, so bank accounts are
            // looked up in that currency instead.
            CurrencyType payeeCurrency = CurrencyType.getEnum(payeeWallet.getCurrency());
            if (payeeCurrency == CurrencyType.CNY) {
                payeeCurrency = CurrencyType.getEnum(this.organisationModule.getPrimaryCurrency(payeeWallet.getOrganisationId()));
            }

            // A null user throws on getOrganisationId and ends in the catch, which rethrows.
            OrgUser payerUser = this.organisationModule.getOrgUserByCode(payerId);
            List<BankAccount> bankAccounts = bankAccountMapper.getUserBankAccountList(payerUser.getOrganisationId(), payeeCurrency.getId());
            if (bankAccounts == null || bankAccounts.size() <= 0) {
                log.error("can't find the bankAccounts: " + payeeWalletId + " by " + payerId + " " + amount.toString());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }

            String payerBankAccount = null;
            String holderName = null;
            //找到对应的银行卡到bankAccount，然后保存在transfer里面，
            for (int i = 0; i < bankAccounts.size(); i++) {
                // The first account whose id matches bankID ignoring case is used; this method
                // does not check the account's approval status, unlike the credit-based methods.
                if (bankAccounts.get(i).getBankAccountId().toString().equalsIgnoreCase(bankID)) {
                    payerBankAccount = bankAccounts.get(i).getAccountNumber();
                    holderName = bankAccounts.get(i).getAccountName();
                    break;
                }
            }
            if (payerBankAccount == null || holderName == null) {
                log.error("cant find the wallet to transfer " + bankAccounts.toString());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }
            log.info("got the lock key from " + payerWalletId + " to " + payeeWalletId);
            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId());
            if (payeeOrganisation == null) {
                log.error("payeeOrganisation == null " + payeeWallet.getOrganisationId());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_MUST_INDIVIDUAL);
                return walletToWalletResponse;
            }
            BigDecimal payAmount = amount;
            //添加transaction
            TransactionOrder payeeTxn = this.createTransferBNZTransaction(payeeWallet, payerId, payAmount, reference, payerBankAccount.replace("-", ""), holderName);
            // The account number had its dashes stripped before createTransferBNZTransaction
            // stored it on the order.
            transactionOrderModule.addOrder(payeeTxn);
            log.info("Added the txn, from " + payerWalletId + " to " + payeeWalletId);

            // Commission and fee apply only when the app function is not Transfer; when it is,
            // this call leaves the payee balance unchanged.
            if (appFuncType != APPFuncType.Transfer) {
                Option.of(this.processCommission(payeeTxn, reference))
                        .filter(it -> !it.getAmount().equals(BigDecimal.ZERO))
                        .map(it -> {
                            updateWalletAmount(payeeWallet, it.getAmount());
                            addWalletDetail(payeeWallet, it.getAmount(), BigDecimal.ZERO, it, false);
                            return it.getAmount();
                        })
                        .getOrElse(BigDecimal.ZERO);

                // Here a missing pricing plan is not caught locally: it reaches the outer catch
                // and rolls everything back.
                IMarginModule marginModule = marginFactory.getMarginModule(payeeTxn.getPaymentMethod());
                BigDecimal subMoney = marginModule.subMoney(payeeTxn, CurrencyType.getEnum(payeeTxn.getPayCurrency()));
                TransactionOrder transactionFeeTxn = walletTransactionModule.processFeeOrRebate(payeeTxn, subMoney, null, false);
                if (transactionFeeTxn == null) {
                    throw new RuntimeException("add transaction fee error");
                }
                // A fee equal to zero at its exact scale skips the deduction and leaves the fee
                // order at the status it was inserted with.
                if (!subMoney.equals(BigDecimal.ZERO)) {
                    updateWalletAmount(payeeWallet, (subMoney.negate()));
                    addWalletDetail(payeeWallet, (subMoney.negate()), BigDecimal.ZERO, transactionFeeTxn, false);
                    transactionOrderModule.updateOrder(transactionFeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
                }
            }
            // The response is filled before the debit request is sent and is returned as SUCCESS
            // whatever cfgTokenService.DD reports.
            walletToWalletResponse.setTransactionId(payeeTxn.getOrderId());
            walletToWalletResponse.setCode(ResCode.SUCCESS);
            // Both setCurrency calls receive the same value, since createTransferBNZTransaction
            // sets currency and payCurrency to one primary currency; the gateway order id carries
            // the payee organisation's registered company name.
            DDRequest ddRequest = new DDRequest();
            ddRequest.setGateway(PaymentType.DD.toString());
            ddRequest.setCustomerOrderId(payeeTxn.getOrderId());
            ddRequest.setPayAmount(payAmount);
            ddRequest.setCurrency(payeeTxn.getPayCurrency());
            ddRequest.setCurrency(payeeTxn.getCurrency());
            ddRequest.setCallbackUrl(CFG_CALLBACK_URL);
            ddRequest.setBankAccountName(payeeTxn.getPayerName());
            ddRequest.setBankAccountNumber(payeeTxn.getBankAccount());
            ddRequest.setTransactionType(payeeTxn.getType());
            ddRequest.setGatewayOrderId(payeeOrganisation.getRegisteredCompanyName());

            // The callback and payee notification run only when the debit request reports true;
            // the payer email below is sent either way.
            if (this.cfgTokenService.DD(ddRequest)) {

                log.info("sending notify" + payeeTxn.toString());
                asyncService.invokeCallback(payeeTxn, true);


                INotificationModule.TransContent transContent = new INotificationModule.TransContent();
                transContent.currency = this.getPrimaryCurrency(payeeWallet);
                transContent.id = 0;
                transContent.read = 0;
                transContent.paymentWay = "DD";
                transContent.walletName = payeeWallet.getAccountName();
                transContent.walletCode = payeeWallet.getAccountCode();
                transContent.money = payAmount.setScale(2, RoundingMode.HALF_UP).toString();
                transContent.time = UTCTime.getUTCTime();
                transContent.tranID = payeeTxn.getOrderId();
                transContent.paymentType = TransactionTypeEnum.Transfer.getDesc();
                notificationModule.AddTransNotify(payeeId, INotificationModule.NotifyType.NOTIFY_TRANSFER, transContent);
            }

            // The payer is emailed only when the address is non-blank and differs from the user's
            // code.
            if (StringUtils.isNotBlank(payerUser.getEmail()) && !payerUser.getEmail().equals(payerUser.getCode())) {
                String emailAddress = payerUser.getEmail();
                String phoneNumber = payerUser.getPhoneNum();
                // The email date uses the Pacific/Auckland zone rather than UTC, so near midnight
                // it can differ by a day from the stored UTC timestamps.
                String date = UTCTime.getUTCTime("Pacific/Auckland", "yyyy-MM-dd");
                String fullName = payerUser.getName();
                // Only a masked account number goes into the email.
                emailModule.sendDDEmail(emailAddress, phoneNumber, date, fullName, payAmount.toString(), FinancialUtils.maskBankAccountNumber(payerBankAccount));
            } else {
                log.info("Payer user does not have a valid email address.");
            }

            log.info("finished the transfer from " + payerWalletId + " to " + payeeWalletId + " order " + payeeTxn.getType() + " by B)NZ ");
        } catch (Exception ex) {
            ex.printStackTrace();
            log.info(ex.getMessage());
            // The new exception carries the message and the original's cause; rollbackFor
            // RuntimeException undoes the inserted orders and balance writes.
            throw new RuntimeException(ex.getMessage(), ex.getCause());
        } finally {
            // 解锁
            noSqlModule.delKey(payerWalletId);
        }
        // Reached only when the try completes without returning, after the lock key has been
        // deleted.
        return walletToWalletResponse;
    }

    /**
     * Direct-debit payment against the payer wallet's credit, with optional coupons and shipping.
     * The payee is credited at once, the payer's credit is reduced, and a DDRequest is stored
     * through ddPaymentOrderMapper rather than sent; payByBNZResult later returns or takes back
     * credit as reports arrive. A bank account counts only when approved or when the payer is on
     * the DD_USER_ID_WHITELIST configuration list. Like the Misara static variant, coded failures
     * return normally and exceptions mark rollback-only and return null.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public WalletToWalletWithOrderResponse payByDirectDebitForStatic(String payerId, String payerWalletId,
                                                                     String payeeId, String payeeWalletId, BigDecimal amount, BigDecimal shippingFee, List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons, String bankId, String callbackUrl, String reference, APPFuncType appFuncType, String nonce) {
        // Used only to serialise the bank account list into the error log.
        Gson gson = new Gson();
        WalletToWalletWithOrderResponse walletToWalletResponse = new WalletToWalletWithOrderResponse();
        log.info("payByDirectDebitForStatic: start ==> payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId);
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", amount must be positive, amount = " + amount);
            walletToWalletResponse.setCode(ResCode.FAIL);
            return walletToWalletResponse;
        }
        boolean locked = false;
        try {
            String tempNonce = Option.of(nonce)
                    .flatMap(it -> Option.of(transactionOrderModule.getOrderByNonce(it)))
                    .filter(it -> Option.of(it.getStatus())
                            .map(status -> status.equals(TransactionStatus.success))
                            .getOrElse(false))
                    .flatMap(it -> Option.of(it.getNonce()))
                    .getOrElse("");
            // Same nonce rule as payByMisaraForStatic: only a successful earlier order with a
            // non-blank nonce blocks.
            if (StringUtils.isNotBlank(tempNonce)) {
                log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", nonce exists: " + nonce);
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_TRANSACTION_ORDER_REPEATED);
                return walletToWalletResponse;
            } else {
                //making nonce could be empty check
                if (StringUtils.isBlank(nonce)) {
                    nonce = "";
                }
            }

            while (!noSqlServiceModule.lockKey(payerWalletId)) {
                Thread.sleep(10);
            }
            locked = true;
            //transfer
            OrgWallet payerWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payerWalletId);
            OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payeeWalletId);
            if (payerWallet == null || payeeWallet == null) {
                log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", payer wallet or payee wallet does not exist");
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }

            // CNY wallets look up bank accounts in the organisation's primary currency.
            CurrencyType payeeCurrency = CurrencyType.getEnum(payeeWallet.getCurrency());
            if (payeeCurrency == CurrencyType.CNY) {
                payeeCurrency = CurrencyType.getEnum(this.organisationModule.getPrimaryCurrency(payeeWallet.getOrganisationId()));
            }

            OrgUser payerUser = this.organisationModule.getOrgUserByCode(payerId);
            List<BankAccount> bankAccounts = bankAccountMapper.getUserBankAccountList(payerUser.getOrganisationId(), payeeCurrency.getId());
            if (CollectionUtils.isEmpty(bankAccounts)) {
                log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", failed to find bank accounts of payer org id = " + payerUser.getOrganisationId());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }

            String payerBankAccount = null;
            String holderName = null;
            //找到对应的银行卡到bankAccount，然后保存在transfer里面，
            for (BankAccount bankAccount : bankAccounts) {
                if (bankAccount.getBankAccountId().toString().equalsIgnoreCase(bankId)) {
                    // An account must match bankId and either have APPROVED status or belong to a
                    // payer listed in the DD_USER_ID_WHITELIST value, which is split on commas
                    // without trimming: with the value u1,u2 the ids u1 and u2 match, but an entry
                    // written with a leading space would not. The configuration is read again for
                    // each matching account.
                    if (bankAccount.getStatus().equals(BankAccountStatusEnum.APPROVED.getId()) || io.vavr.collection.List.ofAll(Option.of(configurationMapper.getConfigByKey("DD_USER_ID_WHITELIST"))
                            .map(it -> Arrays.asList(it.getSvalue().split(",")))
                            .getOrElse(Collections.emptyList())).contains(payerId)) {
                        payerBankAccount = bankAccount.getAccountNumber();
                        holderName = bankAccount.getAccountName();
                        break;
                    }
                }
            }

            // Reached when no account matched, or the match was neither approved nor whitelisted;
            // the log serialises the whole account list with Gson.
            if (payerBankAccount == null || holderName == null) {
                log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", failed to get payer bank account which matches bank id = " + bankId + ", bank accounts = " + gson.toJson(bankAccounts));
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }

            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId());
            if (payeeOrganisation == null) {
                log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", payee org does not exist, id = " + payeeWallet.getOrganisationId());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_MUST_INDIVIDUAL);
                return walletToWalletResponse;
            }
            TransactionCouponInfo couponInfo = this.checkCoupons(payerId, payerWalletId, payeeId, payeeWalletId, amount, coupons, allowMerchantCoupons);
            if (couponInfo.getCode() != ResCode.SUCCESS) {
                log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", failed to check coupons");
                walletToWalletResponse.setCode(couponInfo.getCode());
                return walletToWalletResponse;
            }
            // The payee limit is compared with the discounted amount before shipping is added,
            // unlike the Misara static variant which includes shipping.
            if (Option.of(payeeWallet.getAmountLimitation()).map(it -> (it.compareTo(couponInfo.getPayAmount()) < 0)).getOrElse(false)) {
                walletToWalletResponse.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
                return walletToWalletResponse;
            }
            BigDecimal payAmount = couponInfo.getPayAmount().add((shippingFee != null && shippingFee.compareTo(BigDecimal.ZERO) > 0) ? shippingFee : BigDecimal.ZERO);
            // Checks credit, not balance: a payer with credit 500 can pay up to 500 whatever the
            // wallet amount is.
            if (payAmount.compareTo(payerWallet.getCredit()) > 0) {
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_OVER_CREDIT);
                log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", dd credit not enough, payAmount = " + payAmount + ", credit = " + payerWallet.getCredit());
                return walletToWalletResponse;
            }

            //添加transaction
            TransactionOrder payeeTxn = this.createCreditBNZTransaction(payeeWallet, payeeId, payerId, payAmount, reference, null, appFuncType, payerBankAccount.replace("-", ""), holderName, callbackUrl, nonce);
            // createCreditBNZTransaction has already inserted the order, deriving Online or
            // StaticPay from appFuncType because no type is passed. The fee is computed before any
            // balance moves, so a missing pricing plan returns PRICING_PLAN_NOT_FOUND with no
            // wallet changed, though the pending order remains.
            IMarginModule marginModule = marginFactory.getMarginModule(payeeTxn.getPaymentMethod());
            BigDecimal subMoney;
            try {
                subMoney = marginModule.subMoney(payeeTxn, CurrencyType.getEnum(payeeTxn.getPayCurrency()));
                log.info("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", calculated dd transaction fee = $" + subMoney.toString());
            } catch (Exception ex) {
                log.error("Cannot find pricing plan for order:" + payeeTxn.toString());
                walletToWalletResponse.setCode(ResCode.PRICING_PLAN_NOT_FOUND);
                return walletToWalletResponse;
            }
            transactionOrderModule.addOrder(payeeTxn);
            log.info("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", inserted transaction");
            // The payee receives payAmount as balance immediately; the payer gives up credit
            // instead, rounded HALF_UP to two places, and addWalletDetailForDD records the payer's
            // available balance unchanged beside the negative amount.
            updateWalletAmount(payeeWallet, payAmount);
            addWalletDetail(payeeWallet, payAmount, BigDecimal.ZERO, payeeTxn, false);
            updateWalletCredit(payerWallet, (payAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate()));
            addWalletDetailForDD(payerWallet, (payAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate()), BigDecimal.ZERO, payeeTxn.getOrderId(), payeeTxn.getType());

            // Coupons are settled from the original amount as in the Misara variant; commission
            // orders for DD payments are created as success.
            List<TransactionOrder> commissionAndAllowanceTnxs = this.processCouponAndCommissionAndAllowance(amount, payeeTxn, couponInfo.getMerchantCoupon(), couponInfo.getMerchantCouponTake(), couponInfo.getQddCoupon(), couponInfo.getQddCouponTake(), reference);
            if (CollectionUtils.isNotEmpty(commissionAndAllowanceTnxs)) {
                for (TransactionOrder feeTnx : commissionAndAllowanceTnxs) {
                    updateWalletAmount(payeeWallet, feeTnx.getAmount());
                    addWalletDetail(payeeWallet, feeTnx.getAmount(), BigDecimal.ZERO, feeTnx, false);
                }
            }
            //insert transaction fee
            TransactionOrder transactionFeeTxn = walletTransactionModule.processFeeOrRebate(payeeTxn, subMoney, null, false);
            if (transactionFeeTxn == null) {
                throw new RuntimeException("Failed to insert transaction fee");
            }
            log.info(transactionFeeTxn.toString());
            // A zero fee, compared with equals and therefore scale-sensitive, skips both the
            // deduction and the success update of the fee order.
            if (!subMoney.equals(BigDecimal.ZERO)) {
                updateWalletAmount(payeeWallet, (subMoney.negate()));
                addWalletDetail(payeeWallet, (subMoney.negate()), BigDecimal.ZERO, transactionFeeTxn, false);
                //update transaction
                transactionOrderModule.updateOrder(transactionFeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
            }
            // Carries the same fields as in payByBNZCredit, but the request is stored through
            // ddPaymentOrderMapper.insertNew instead of being sent.
            DDRequest ddRequest = new DDRequest();
            ddRequest.setGateway(PaymentType.DD.toString());
            ddRequest.setCustomerOrderId(payeeTxn.getOrderId());
            ddRequest.setPayAmount(payAmount);
            ddRequest.setCurrency(payeeTxn.getPayCurrency());
            ddRequest.setCurrency(payeeTxn.getCurrency());
            ddRequest.setCallbackUrl(CFG_CALLBACK_URL);
            ddRequest.setBankAccountName(payeeTxn.getPayerName());
            ddRequest.setBankAccountNumber(payeeTxn.getBankAccount());
            ddRequest.setTransactionType(payeeTxn.getType());
            ddRequest.setGatewayOrderId(payeeOrganisation.getRegisteredCompanyName());
            // The insert result is only logged; the main order is then marked success before any
            // debit outcome is known, and payByBNZResult later handles reports against this order
            // id.
            int ddResult = this.ddPaymentOrderMapper.insertNew(ddRequest);
            //update tnx state in db
            transactionOrderModule.updateOrder(payeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
            log.info("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", dd result = " + ddResult);
            // The payee notification is sent unconditionally here, unlike payByBNZBankAccount
            // where it depends on the debit request.
            INotificationModule.TransContent transContent = new INotificationModule.TransContent();
            transContent.currency = this.getPrimaryCurrency(payeeWallet);
            transContent.id = 0;
            transContent.read = 0;
            transContent.paymentWay = "DD";
            transContent.walletName = payeeWallet.getAccountName();
            transContent.walletCode = payeeWallet.getAccountCode();
            transContent.money = payAmount.setScale(2, RoundingMode.HALF_UP).toString();
            transContent.time = UTCTime.getUTCTime();
            transContent.tranID = payeeTxn.getOrderId();
            transContent.paymentType = TransactionTypeEnum.Transfer.getDesc();
            notificationModule.AddTransNotify(payeeId, INotificationModule.NotifyType.NOTIFY_TRANSFER, transContent);
            if (StringUtils.isNotBlank(payerUser.getEmail()) && !payerUser.getEmail().equals(payerUser.getCode())) {
                String emailAddress = payerUser.getEmail();
                String phoneNumber = payerUser.getPhoneNum();
                String date = UTCTime.getUTCTime("Pacific/Auckland", "yyyy-MM-dd");
                String fullName = payerUser.getName();
                emailModule.sendDDEmail(emailAddress, phoneNumber, date, fullName, payAmount.toString(), FinancialUtils.maskBankAccountNumber(payerBankAccount));
            } else {
                log.info("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", Payer user does not have a valid email address");
            }

            // Callback and result email come last, after the notification and the payer email.
            asyncService.invokeCallback(payeeTxn, true);
            asyncService.sendResultEmail(payeeTxn);
            walletToWalletResponse.setOrder(payeeTxn);
            walletToWalletResponse.setCode(ResCode.SUCCESS);
            log.info("payByDirectDebitForStatic: end ==> payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId);
            return walletToWalletResponse;
        } catch (Exception ex) {
            log.error("payByDirectDebitForStatic: payer id = " + payerId + ", payer wallet id = " + payerWalletId + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", message = " + ex.getMessage() + ", ex = " + String.join("\n", io.vavr.collection.List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return null;
        } finally {
            // 解锁
            if (locked) {
                noSqlModule.delKey(payerWalletId);
            }
        }
    }

    /**
     * Credit-based direct-debit payment without coupons or shipping. The payee is credited and the
     * payer's credit reduced before commission and fee, the debit request is sent through
     * cfgTokenService.DD with its result ignored, and the main order is marked success. Commission
     * and fee apply only when appFuncType is not Transfer, while the explicit type decides the
     * order type. Exceptions are rethrown as RuntimeException so the transaction rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public WalletToWalletResponse payByBNZCredit(String payerId, String payerWalletId, String payeeId, String payeeWalletId, BigDecimal amount, String couponTakenCodeOrCouponId, String bankID, String callbackUrl, String reference, TransactionTypeEnum type, APPFuncType appFuncType, String nonce) {
        WalletToWalletResponse walletToWalletResponse = new WalletToWalletResponse();
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            log.error("payByBNZCredit: amount must be positive, amount = " + amount + ", from " + payerWalletId + " to " + payeeWalletId);
            walletToWalletResponse.setCode(ResCode.FAIL);
            return walletToWalletResponse;
        }
        boolean locked = false;
        try {
            String tempNonce = Option.of(nonce)
                    .flatMap(it -> Option.of(transactionOrderModule.getOrderByNonce(it)))
                    .filter(it -> Option.of(it.getStatus())
                            .map(status -> status.equals(TransactionStatus.success))
                            .getOrElse(false))
                    .flatMap(it -> Option.of(it.getNonce()))
                    .getOrElse("");
            // Any non-empty nonce from a successful earlier order blocks, compared with the empty
            // string exactly.
            if (!tempNonce.equalsIgnoreCase("")) {
                log.error("This nonce is existed" + nonce);
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_TRANSACTION_ORDER_REPEATED);
                return walletToWalletResponse;
            } else {
                //making nonce could be empty check
                if (StringUtils.isBlank(nonce)) {
                    nonce = "";
                }
            }
            while (!noSqlServiceModule.lockKey(payerWalletId)) {
                Thread.sleep(10);
            }
            locked = true;
            //transfer
            OrgWallet payerWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payerWalletId);
            OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(payeeWalletId);
            if (payerWallet == null || payeeWallet == null) {
                log.error("payerWallet == null || payeeWallet == null " + payerWalletId + " to " + payeeWalletId);
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }

            CurrencyType payeeCurrency = CurrencyType.getEnum(payeeWallet.getCurrency());
            if (payeeCurrency == CurrencyType.CNY) {
                payeeCurrency = CurrencyType.getEnum(this.organisationModule.getPrimaryCurrency(payeeWallet.getOrganisationId()));
            }

            OrgUser payerUser = this.organisationModule.getOrgUserByCode(payerId);
            List<BankAccount> bankAccounts = bankAccountMapper.getUserBankAccountList(payerUser.getOrganisationId(), payeeCurrency.getId());
            if (bankAccounts == null || bankAccounts.size() <= 0) {
                log.error("can't find the bankAccounts: " + payeeWalletId + " by " + payerId + " " + amount.toString());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }
            String payerBankAccount = null;
            String holderName = null;
            //找到对应的银行卡到bankAccount，然后保存在transfer里面，
            for (BankAccount bankAccount : bankAccounts) {
                if (bankAccount.getBankAccountId().toString().equalsIgnoreCase(bankID)) {
                    // Same acceptance rule as the static variant: APPROVED status or a payer id
                    // listed in DD_USER_ID_WHITELIST.
                    if (bankAccount.getStatus().equals(BankAccountStatusEnum.APPROVED.getId()) || io.vavr.collection.List.ofAll(Option.of(configurationMapper.getConfigByKey("DD_USER_ID_WHITELIST"))
                            .map(it -> Arrays.asList(it.getSvalue().split(",")))
                            .getOrElse(Collections.emptyList())).contains(payerId)) {
                        payerBankAccount = bankAccount.getAccountNumber();
                        holderName = bankAccount.getAccountName();
                        break;
                    }
                }
            }

            if (payerBankAccount == null || holderName == null) {
                log.error("cant find the wallet to transfer " + bankAccounts.toString());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return walletToWalletResponse;
            }
            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId());
            if (payeeOrganisation == null) {
                log.error("payeeOrganisation == null " + payeeWallet.getOrganisationId());
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_PAYER_MUST_INDIVIDUAL);
                return walletToWalletResponse;
            }
            BigDecimal payAmount = amount;
            // Credit check with no coupon pricing: the requested amount must not exceed the
            // payer's credit.
            if (payAmount.compareTo(payerWallet.getCredit()) > 0) {
                walletToWalletResponse.setCode(ResCode.APP_PAYMENT_OVER_CREDIT);
                log.error("credit no enough money " + payAmount + " ====>>" + payerWallet.toString());
                return walletToWalletResponse;
            }
            //添加transaction
            TransactionOrder payeeTxn = this.createCreditBNZTransaction(payeeWallet, payeeId, payerId, payAmount, reference, type, appFuncType, payerBankAccount.replace("-", ""), holderName, callbackUrl, nonce);
            // The order was already inserted inside createCreditBNZTransaction by the time this
            // line logs.
            log.info("Added the txn, from " + payerWalletId + " to " + payeeWalletId);
            // Balances move before commission and fee here, and the fee is computed only for
            // non-Transfer calls, so a Transfer does not need a pricing plan.
            updateWalletAmount(payeeWallet, payAmount);
            addWalletDetail(payeeWallet, payAmount, BigDecimal.ZERO, payeeTxn, false);
            updateWalletCredit(payerWallet, (payAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate()));
            addWalletDetailForDD(payerWallet, (payAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate()), BigDecimal.ZERO, payeeTxn.getOrderId(), payeeTxn.getType());

            if (appFuncType != APPFuncType.Transfer) {
                Option.of(this.processCommission(payeeTxn, reference))
                        .filter(it -> !it.getAmount().equals(BigDecimal.ZERO))
                        .map(it -> {
                            updateWalletAmount(payeeWallet, it.getAmount());
                            addWalletDetail(payeeWallet, it.getAmount(), BigDecimal.ZERO, it, false);
                            return it.getAmount();
                        })
                        .getOrElse(BigDecimal.ZERO);

                // A missing pricing plan is not caught locally and rolls back the whole payment
                // through the outer catch.
                IMarginModule marginModule = marginFactory.getMarginModule(payeeTxn.getPaymentMethod());
                BigDecimal subMoney = marginModule.subMoney(payeeTxn, CurrencyType.getEnum(payeeTxn.getPayCurrency()));
                log.info("DD transaction fee is calculated as: $" + subMoney.toString());
                TransactionOrder transactionFeeTxn = walletTransactionModule.processFeeOrRebate(payeeTxn, subMoney, null, false);
                if (transactionFeeTxn == null) {
                    throw new RuntimeException("add transaction fee error");
                }
                log.info(transactionFeeTxn.toString());
                if (!subMoney.equals(BigDecimal.ZERO)) {
                    updateWalletAmount(payeeWallet, (subMoney.negate()));
                    addWalletDetail(payeeWallet, (subMoney.negate()), BigDecimal.ZERO, transactionFeeTxn, false);
                    //update transaction
                    transactionOrderModule.updateOrder(transactionFeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
                }
            }

            // The response is marked SUCCESS before the debit request is sent; what
            // cfgTokenService.DD returns does not change it.
            walletToWalletResponse.setTransactionId(payeeTxn.getOrderId());
            walletToWalletResponse.setCode(ResCode.SUCCESS);
            DDRequest ddRequest = new DDRequest();
            ddRequest.setGateway(PaymentType.DD.toString());
            ddRequest.setCustomerOrderId(payeeTxn.getOrderId());
            ddRequest.setPayAmount(payAmount);
            ddRequest.setCurrency(payeeTxn.getPayCurrency());
            ddRequest.setCurrency(payeeTxn.getCurrency());
            ddRequest.setCallbackUrl(CFG_CALLBACK_URL);
            ddRequest.setBankAccountName(payeeTxn.getPayerName());
            ddRequest.setBankAccountNumber(payeeTxn.getBankAccount());
            ddRequest.setTransactionType(payeeTxn.getType());
            ddRequest.setGatewayOrderId(payeeOrganisation.getRegisteredCompanyName());
            // The boolean result is discarded, unlike payByBNZBankAccount which gates its callback
            // on it.
            this.cfgTokenService.DD(ddRequest);
            //update tnx state in db
            transactionOrderModule.updateOrder(payeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
            INotificationModule.TransContent transContent = new INotificationModule.TransContent();
            transContent.currency = this.getPrimaryCurrency(payeeWallet);
            transContent.id = 0;
            transContent.read = 0;
            transContent.paymentWay = "DD";
            transContent.walletName = payeeWallet.getAccountName();
            transContent.walletCode = payeeWallet.getAccountCode();
            transContent.money = payAmount.setScale(2, RoundingMode.HALF_UP).toString();
            transContent.time = UTCTime.getUTCTime();
            transContent.tranID = payeeTxn.getOrderId();
            transContent.paymentType = TransactionTypeEnum.Transfer.getDesc();
            notificationModule.AddTransNotify(payeeId, INotificationModule.NotifyType.NOTIFY_TRANSFER, transContent);

            if (StringUtils.isNotBlank(payerUser.getEmail()) && !payerUser.getEmail().equals(payerUser.getCode())) {
                String emailAddress = payerUser.getEmail();
                String phoneNumber = payerUser.getPhoneNum();
                String date = UTCTime.getUTCTime("Pacific/Auckland", "yyyy-MM-dd");
                String fullName = payerUser.getName();
                emailModule.sendDDEmail(emailAddress, phoneNumber, date, fullName, payAmount.toString(), FinancialUtils.maskBankAccountNumber(payerBankAccount));
            } else {
                log.info("Payer user does not have a valid email address.");
            }
            log.debug("sending callback: " + payeeTxn.toString());

            asyncService.invokeCallback(payeeTxn, true);
            asyncService.sendResultEmail(payeeTxn);
            log.info("finished the transfer from " + payerWalletId + " to " + payeeWalletId + " order " + payeeTxn.getType() + " by BNZ ");
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            log.error(ex.getClass().getCanonicalName());
            log.error(ex.getMessage());
            // Rethrown with the message and the original's cause, which rolls back every write
            // made in this call.
            throw new RuntimeException(ex.getMessage(), ex.getCause());
        } finally {
            // 解锁
            if (locked) {
                noSqlModule.delKey(payerWalletId);
            }
        }
        return walletToWalletResponse;
    }

    /**
     * Starts a PaymentType.POLIPAY payment with optional coupons and returns the gateway URL with
     * the order data. It is not transactional and takes no lock. Coupons are priced through
     * checkCoupons, which may insert takes; the chosen coupon and take ids are then sent in the
     * AuthRequest so they travel with the order OrderController creates. Invalid input, a
     * controller exception or a failed auth returns null.
     */
    @Override
    public WalletToWalletWithOrderResponse payByPolipayWithCoupons(String payerId, String payerWalletId,
                                                                   String payeeId, String payeeWalletId, BigDecimal amount, BigDecimal shippingFee, List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons, String callbackUrl, String reference, TransactionTypeEnum type) {
        Gson gson = new Gson();
        WalletToWalletWithOrderResponse walletToWalletResponse = new WalletToWalletWithOrderResponse();
        log.info("PayByPolipayWithCoupons: from " + payerId + " to " + payeeId + " " + payeeWalletId + ",  amount = " + amount + ", shipping fee = " + shippingFee + ", coupons = " + gson.toJson(coupons));
        // Wallets are read without the for-update query, and this method moves no balance itself.
        OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCode(payeeWalletId);
        OrgWallet payerWallet = orgWalletMapper.getOrgWalletByCode(payerWalletId);
        OrgUser payee = organisationModule.getOrgUserByCode(payeeId);
        // The payee user must belong to the payee wallet's organisation; a null amount throws here
        // rather than returning null.
        if (payeeWallet == null || payerWallet == null || payee == null || payee.getOrganisationId() != payeeWallet.getOrganisationId().intValue() || amount.compareTo(BigDecimal.ZERO) <= 0) {
            log.error("PayByPolipayWithCoupons: parameters are invalid");
            return null;
        }

        // A CNY payee wallet takes the payee user's primary currency for the gateway payment.
        CurrencyType primaryCurrency = CurrencyType.getEnum(payeeWallet.getCurrency());
        if (CurrencyType.CNY.equals(primaryCurrency)) {
            primaryCurrency = CurrencyType.getEnum(this.organisationModule.getPrimaryCurrencyByUserId(payeeId));
        }
        BigDecimal payAmount = amount;
        List<AppStaticPayCoupon> usedCoupons = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(coupons)) {
            // Coupons are priced only when some are given; the payer wallet's account code is
            // passed as the payer wallet id.
            TransactionCouponInfo couponInfo = checkCoupons(payerId, payerWallet.getAccountCode(), payeeId, payeeWalletId, payAmount, coupons, allowMerchantCoupons);
            if (couponInfo.getCode() != ResCode.SUCCESS) {
                log.error("PayByPolipayWithCoupons: payer id = " + payerId + ", payer wallet id = " + payerWallet.getAccountCode() + ", payee id = " + payeeId + ", payee wallet id = " + payeeWalletId + ", failed to check coupons");
                walletToWalletResponse.setCode(couponInfo.getCode());
                return walletToWalletResponse;
            }
            // Each applied coupon is reported back with its take id when one exists, merchant
            // coupon first.
            if (couponInfo.getMerchantCoupon() != null) {
                AppStaticPayCoupon merchantCoupon = new AppStaticPayCoupon();
                merchantCoupon.setCouponId(couponInfo.getMerchantCoupon().getId());
                if (couponInfo.getMerchantCouponTake() != null) {
                    merchantCoupon.setCouponTakeId(couponInfo.getMerchantCouponTake().getId());
                }
                usedCoupons.add(merchantCoupon);
            }
            if (couponInfo.getQddCoupon() != null) {
                AppStaticPayCoupon qddCoupon = new AppStaticPayCoupon();
                qddCoupon.setCouponId(couponInfo.getQddCoupon().getId());
                if (couponInfo.getQddCouponTake() != null) {
                    qddCoupon.setCouponTakeId(couponInfo.getQddCouponTake().getId());
                }
                usedCoupons.add(qddCoupon);
            }
            payAmount = couponInfo.getPayAmount();
        }
        // Shipping is added after pricing and is not discounted, as in the wallet variants.
        if (shippingFee != null && shippingFee.compareTo(BigDecimal.ZERO) > 0) {
            payAmount = payAmount.add(shippingFee);
        }
        AuthRequest authRequest = new AuthRequest();
        authRequest.setUser_id(payeeId);
        authRequest.setWallet_id(payeeWalletId);
        // The amount goes to the controller as a decimal string with whatever scale it has, for
        // example 45.50.
        authRequest.setAmount(payAmount.toString());
        authRequest.setPayment_method(PaymentType.POLIPAY.getFlag().toLowerCase());
        authRequest.setPay_currency(primaryCurrency.getDescEng());
        authRequest.setReturn_url("");
        authRequest.setMerchant_reference(reference);
        authRequest.setIp("127.0.0.1");
        authRequest.setProduct_name(type.getDesc().toLowerCase());
        authRequest.setProduct_type(type.getDesc().toLowerCase());
        authRequest.setCallback_url(callbackUrl);
        authRequest.setCoupons(usedCoupons);
        // The source is fixed to MISARA_IOS on this path, while topUpWalletPoli lets the caller
        // choose.
        authRequest.setSource(TransactionSourceEnum.MISARA_IOS.getDesc());
        ResponseEntity<?> responseEntity = null;
        try {
            // A mock servlet request is built only to carry the payer id in the X-USER-ID header
            // for dealWithRes.
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.addHeader("X-USER-ID", payerId);
            responseEntity = orderController.dealWithRes(authRequest, request);
        } catch (URISyntaxException | MisaraException e) {
            // The exception is printed and responseEntity stays null, which ends in the null
            // return at the bottom.
            e.printStackTrace();
        }
        if (responseEntity != null) {
            AuthResponse authResponse = (AuthResponse) responseEntity.getBody();
            // An empty body or any auth code other than SUCCESS returns null without a code.
            if (authResponse == null || authResponse.getCode() != ResCode.SUCCESS.getCode().intValue()) {
                return null;
            }

            // The auth nonce identifies the order for gatewaydata; payer and payee names come from
            // the two wallets.
            RequestGatewayData param = new RequestGatewayData();
            param.setNonce(authResponse.getNonce());
            param.setPayOrgId(payerWallet.getOrganisationId());
            param.setPayAccountId(payerWallet.getAccountCode());
            param.setPayerName(payerWallet.getAccountName());
            param.setPayeeName(payeeWallet.getAccountName());
            ResponseEntity<?> responseGateWayEntity = orderController.gatewaydata(null, param);
            ResponseGateWayData responseGateWayBody = null;
            responseGateWayBody = (ResponseGateWayData) responseGateWayEntity.getBody();

            // A non-OK status copies the controller's code and message into the response; the body
            // is cast before the status test, so it must be a ResponseGateWayData in both cases.
            if (responseGateWayEntity.getStatusCode() != HttpStatus.OK) {
                log.error("PayByPolipayWithCoupons: create order failed. errorCode:[{}], errorMessage:[{}]", responseGateWayBody.getCode(), responseGateWayBody.getMessage());
                walletToWalletResponse.setCode(responseGateWayBody.getCode());
                walletToWalletResponse.message = responseGateWayBody.getMessage();
                return walletToWalletResponse;
            }

            // The payment implementation is picked by the gateway named in the paydata, and its
            // result is cast to ResponsePoliPayBody.
            IPayment payment = paymentFactory.getPaymentWay(responseGateWayBody.getPaydata().getGateway());
            ResponsePoliPayBody response = (ResponsePoliPayBody) payment.createOrder(responseGateWayBody.getGatewaydata(), responseGateWayBody.getGateway_url(), responseGateWayBody.getPaydata().getReturnUrl(), responseGateWayBody.getPaydata().getCurrency());
            // Success needs both the success flag and a URL; the response then carries the paydata
            // and URL, and its code stays as constructed.
            if (response.getSuccess() && response.getUrl() != null) {
                walletToWalletResponse.setOrderRedis(responseGateWayBody.getPaydata());
                walletToWalletResponse.setUrl(response.getUrl());
                return walletToWalletResponse;
            }
            walletToWalletResponse.setCode(ResCode.FAIL);
            walletToWalletResponse.message = response.getErrorMessage();
            return walletToWalletResponse;
        }
        return null;
    }


    /**
     * Starts a POLi payment without coupons: the payee's id and wallet, then the payer's. Returns
     * null on invalid input, controller exceptions or a failed auth.
     */
    @Override
    public WalletToWalletResponse payByPolipay(String payeeId, String payeeWalletId, String payerId, String payerWalletId, BigDecimal amount, String callbackUrl, String reference, TransactionTypeEnum type) {
        WalletToWalletResponse walletToWalletResponse = new WalletToWalletResponse();
        log.info("topup " + payeeId + " " + payeeWalletId + " " + amount);
        OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCode(payeeWalletId);
        OrgWallet payerWallet = orgWalletMapper.getOrgWalletByCode(payerWalletId);
        OrgUser payee = organisationModule.getOrgUserByCode(payeeId);
        // compareTo != 1 requires a positive amount, since BigDecimal.compareTo returns -1, 0 or
        // 1.
        if (payeeWallet == null || payerWallet == null || payee == null || !(payee.getOrganisationId() == payeeWallet.getOrganisationId().intValue()) || amount.compareTo(new BigDecimal(0)) != 1) {
            return null;
        } else {
            CurrencyType currencyType = CurrencyType.getEnum(payeeWallet.getCurrency());
            CurrencyType primaryCurrency = currencyType;
            if (primaryCurrency.equals(CurrencyType.CNY)) {
                primaryCurrency = CurrencyType.getEnum(organisationModule.getPrimaryCurrencyByUserId(payeeId));
            }
            AuthRequest authRequest = new AuthRequest();
            authRequest.setUser_id(payeeId);
            authRequest.setWallet_id(payeeWalletId);
            authRequest.setAmount(amount.toString());
            authRequest.setPayment_method(PaymentType.POLIPAY.getFlag().toLowerCase());
            authRequest.setPay_currency(primaryCurrency.getDescEng());
            authRequest.setReturn_url("");
            authRequest.setMerchant_reference(reference);
            authRequest.setIp("127.0.0.1");
            authRequest.setProduct_name(type.getDesc().toLowerCase());
            authRequest.setProduct_type(type.getDesc().toLowerCase());
            authRequest.setCallback_url(callbackUrl);
            authRequest.setSource(TransactionSourceEnum.MISARA_IOS.getDesc());
            ResponseEntity<?> responseEntity = null;
            try {
                // Called with a null request, so no payer header reaches the controller, unlike
                // the coupon variant.
                responseEntity = orderController.dealWithRes(authRequest, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MisaraException e) {
                e.printStackTrace();
            }
            if (responseEntity != null) {
                AuthResponse authResponse = (AuthResponse) responseEntity.getBody();
                if (authResponse == null || authResponse.getCode() != ResCode.SUCCESS.getCode().intValue()) {
                    return null;
                }

                RequestGatewayData param = new RequestGatewayData();
                param.setNonce(authResponse.getNonce());
                param.setPayOrgId(payerWallet.getOrganisationId());
                param.setPayAccountId(payerWallet.getAccountCode());
                param.setPayerName(payerWallet.getAccountName());
                param.setPayeeName(payeeWallet.getAccountName());
                ResponseEntity<?> responseGateWayEntity = orderController.gatewaydata(null, param);
                ResponseGateWayData responseGateWayBody = null;
                responseGateWayBody = (ResponseGateWayData) responseGateWayEntity.getBody();

                if (responseGateWayEntity.getStatusCode() != HttpStatus.OK) {
                    log.error("create order failed. errorCode:[{}], errorMessage:[{}]", responseGateWayBody.getCode(), responseGateWayBody.getMessage());
                    walletToWalletResponse.setCode(responseGateWayBody.getCode());
                    walletToWalletResponse.message = responseGateWayBody.getMessage();
                    return walletToWalletResponse;
                }

                IPayment payment = paymentFactory.getPaymentWay(responseGateWayBody.getPaydata().getGateway());
                ResponsePoliPayBody response = (ResponsePoliPayBody) payment.createOrder(responseGateWayBody.getGatewaydata(), responseGateWayBody.getGateway_url(), responseGateWayBody.getPaydata().getReturnUrl(), responseGateWayBody.getPaydata().getCurrency());
                if (response.getSuccess() && response.getUrl() != null) {
                    // Here the response carries the gateway order id instead of the paydata
                    // object.
                    walletToWalletResponse.setTransactionId(responseGateWayBody.getPaydata().getOrderId());
                    walletToWalletResponse.setUrl(response.getUrl());
                    return walletToWalletResponse;
                }
                walletToWalletResponse.setCode(ResCode.FAIL);
                walletToWalletResponse.message = response.getErrorMessage();
                return walletToWalletResponse;
            }
            return null;
        }
    }

    /**
     * Starts a PaymentType.POLIPAY top-up of the caller's own wallet and returns the gateway URL,
     * or null. Reference and callback are empty, and the gateway request carries only the nonce,
     * without payer details.
     */
    @Override
    public String topUpWalletPoli(String payerId, String payerWalletId, String amount, String source) {
        log.info("topup " + payerId + " " + payerWalletId + " " + amount);
        // Parsed with new BigDecimal, so a non-numeric amount throws NumberFormatException instead
        // of returning null.
        BigDecimal money = new BigDecimal(amount);

        OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(payerWalletId);
        OrgUser orgUser = organisationModule.getOrgUserByCode(payerId);
        if (orgWallet == null || orgUser == null || !(orgUser.getOrganisationId() == orgWallet.getOrganisationId().intValue()) || money.compareTo(new BigDecimal(0)) != 1) {
            return null;
        } else {
            CurrencyType currencyType = CurrencyType.getEnum(orgWallet.getCurrency());
            CurrencyType primaryCurrency = currencyType;
            if (primaryCurrency.equals(CurrencyType.CNY)) {
                primaryCurrency = CurrencyType.getEnum(organisationModule.getPrimaryCurrencyByUserId(payerId));
            }
            AuthRequest authRequest = new AuthRequest();
            authRequest.setUser_id(payerId);
            authRequest.setWallet_id(payerWalletId);
            // The raw string is forwarded rather than the parsed value, so 10.5 and 10.50 reach
            // the controller as typed.
            authRequest.setAmount(amount);
            authRequest.setPayment_method(PaymentType.POLIPAY.getFlag().toLowerCase());
            authRequest.setPay_currency(primaryCurrency.getDescEng());
            authRequest.setReturn_url("");
            authRequest.setMerchant_reference("");
            authRequest.setIp("127.0.0.1");
            authRequest.setProduct_name(TransactionTypeEnum.TopUp.getDesc().toLowerCase());
            authRequest.setProduct_type(TransactionTypeEnum.TopUp.getDesc().toLowerCase());
            authRequest.setCallback_url("");
            log.debug("Top up source: {}", source);
            // A blank source falls back to MISARA_IOS.
            authRequest.setSource(Option.of(source).filter(StringUtils::isNotBlank).getOrElse(TransactionSourceEnum.MISARA_IOS.getDesc()));
            ResponseEntity<?> responseEntity = null;
            try {
                responseEntity = orderController.dealWithRes(authRequest, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MisaraException e) {
                e.printStackTrace();
            }
            if (responseEntity != null) {
                AuthResponse authResponse = (AuthResponse) responseEntity.getBody();
                // Only a SUCCESS auth continues; anything else falls through to the null return.
                if (authResponse != null && authResponse.getCode() == ResCode.SUCCESS.getCode().intValue()) {
                    RequestGatewayData param = new RequestGatewayData();
                    param.setNonce(authResponse.getNonce());
                    ResponseEntity<?> responseGateWayEntity = orderController.gatewaydata(null, param);
                    ResponseGateWayData responseGateWayBody = null;
                    responseGateWayBody = (ResponseGateWayData) responseGateWayEntity.getBody();

                    if (responseGateWayEntity.getStatusCode() != HttpStatus.OK) {
                        log.error("creat order failed. errorCode:[{}], errorMessage:[{}]", responseGateWayBody.getCode(), responseGateWayBody.getMessage());
                        return null;
                    }

                    IPayment payment = paymentFactory.getPaymentWay(responseGateWayBody.getPaydata().getGateway());
                    IUnifiedOrderResponse response = payment.createOrder(responseGateWayBody.getGatewaydata(), responseGateWayBody.getGateway_url(), responseGateWayBody.getPaydata().getReturnUrl(), responseGateWayBody.getPaydata().getCurrency());
                    // The URL is returned as it is; the gateway's success flag is not consulted on
                    // this path.
                    return response.getUrl();
                }
            }
            return null;
        }
    }

    /**
     * Applies a direct-debit status report to the order it names and to the stored debit response.
     * Behaviour depends on the order type: Transfer orders credit the payee on success; Online,
     * StaticPay and Invoice orders give the payer's credit back on success and take it again if a
     * success later turns to fail; DDVerify orders update verification and, on fail, reject
     * pending refund settlements and raise a bank-account failure event. Unknown orders and orders
     * not paid by DD are ignored.
     */
    @Override
    @Transactional
    public void payByBNZResult(DDResponse ddResponse, TransactionStatus transactionStatus) {
        String orderID = ddResponse.getCustomerOrderId();
        // A customer order id of the form orderId-suffix is split on dashes: for ABC-17 the
        // response id becomes 17 and the customer order id ABC. A null id makes get() throw, and a
        // non-numeric last part throws NumberFormatException.
        io.vavr.collection.List<String> ddOrderId = Option.of(ddResponse.getCustomerOrderId())
                .map(it -> it.split("-"))
                .map(Arrays::asList)
                .map(io.vavr.collection.List::ofAll)
                .get();
        if (ddOrderId.length() > 1) {
            ddResponse.setId(ddOrderId.lastOption()
                    .map(BigDecimal::new)
                    .map(BigDecimal::intValue)
                    .get()
            );
            ddResponse.setCustomerOrderId(ddOrderId.peekOption().get());
        }

        // The lookup uses the value captured before the split, so for ABC-17 the key is ABC-17,
        // not ABC.
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(orderID);
        // Reports for unknown orders or orders not paid by DD return without touching the response
        // row.
        if (transactionOrder == null || !transactionOrder.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
            return;
        }
        log.info("payByBNZResult: " + transactionOrder);
        // Transfer orders come from payByBNZBankAccount, which did not credit the payee; this
        // branch does so on success.
        if (transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.Transfer.getDesc())) {

            if (transactionStatus == TransactionStatus.success) {
                // have been success before
                if (ddResponse.getStatus().equalsIgnoreCase("SUCCESS")) {
                    return;
                }

                // Read for update so the credit below builds on the locked row.
                OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(transactionOrder.getAccountCode());
                if (payeeWallet == null) {
                    log.error("payeeWallet == null " + orderID + " to " + transactionOrder.getAccountCode());
                    return;
                }
                Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId());
                if (payeeOrganisation == null) {
                    log.error("payeeOrganisation == null " + payeeWallet.getOrganisationId());
                    return;
                }
                //success状态，更新DDResponse表
                log.info("success--- " + transactionOrder.toString() + " by BNZ ");

                // Status and verify status are both set before the balance write; the status is
                // written once more further down with the incoming value.
                transactionOrderModule.updateOrder(transactionOrder.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
                transactionOrderModule.updateOrder(transactionOrder.getOrderId(), VerifyStatus.completed, UTCTime.getUTCTime());
                // The credit is paired with a detail row, as in the payment methods, so the
                // in-memory wallet matches the stored balance.
                updateWalletAmount(payeeWallet, transactionOrder.getAmount());
                addWalletDetail(payeeWallet, transactionOrder.getAmount(), BigDecimal.ZERO, transactionOrder, false);

                UserVerifyBankAccount userVerifyBankAccount = new UserVerifyBankAccount();
                userVerifyBankAccount.setFileName("");
                userVerifyBankAccount.setUserID(transactionOrder.getUserId());
                userVerifyBankAccount.setUserName(transactionOrder.getPayerName());
                userVerifyBankAccount.setOrderID(transactionOrder.getOrderId());
                userVerifyBankAccount.setAccountNumber(transactionOrder.getBankAccount().replace("-", ""));
                userVerifyBankAccount.setHiddenAccountNumber(FinancialUtils.maskBankAccountNumber(transactionOrder.getBankAccount()));

                transactionOrderModule.updateOrder(transactionOrder.getOrderId(), transactionStatus, UTCTime.getUTCTime());
                // The response row is stored as SUCCESS only after the payee has been credited.
                ddResponse.setStatus("SUCCESS");
                ddPaymentOrderMapper.update(ddResponse);

                log.info("finished the transfer from " + transactionOrder.toString() + " by BNZ ");
            } else if (transactionStatus == TransactionStatus.pending) {
                //pending状态，更新DDResponse表
                log.info("pending--- " + transactionOrder.toString() + " by BNZ ");
                // Pending leaves the balance alone and only marks the verify status pending.
                transactionOrderModule.updateOrder(transactionOrder.getOrderId(), VerifyStatus.pending, UTCTime.getUTCTime());
                ddResponse.setStatus("PENDING");
                ddPaymentOrderMapper.update(ddResponse);
            } else if (transactionStatus == TransactionStatus.fail) {
                //fail状态，更新DDResponse表

                log.error("fail--- " + transactionOrder.toString() + " by BNZ ");
                // A failed Transfer only records FAIL; nothing had been credited for it, so no
                // balance is reversed.
                ddResponse.setStatus("FAIL");
                ddPaymentOrderMapper.update(ddResponse);
            }
        } else if (transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.Online.getDesc())
                || transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.StaticPay.getDesc())
                || transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.Invoice.getDesc())) {

            // For these types the payee was credited at payment time and the payer's credit
            // reduced; a success report gives that credit back.
            if (transactionStatus == TransactionStatus.success) {
                // have been success before
                if (ddResponse.getStatus().equalsIgnoreCase("SUCCESS")) {
                    log.info("not deal with the transfer from " + transactionOrder.toString() + " by BNZ. Accident happened.");
                    return;
                }

                OrgWallet payeeWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(transactionOrder.getAccountCode());
                if (payeeWallet == null) {
                    log.error("payeeWallet == null " + orderID + " to " + transactionOrder.getAccountCode());
                    return;
                }
                Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId());
                if (payeeOrganisation == null) {
                    log.error("payeeOrganisation == null " + payeeWallet.getOrganisationId());
                    return;
                }
                //success状态，更新DDResponse表

                log.info("success--- " + transactionOrder.toString() + " by BNZ ");
                ddResponse.setStatus("SUCCESS");
                ddPaymentOrderMapper.update(ddResponse);


                // The credit goes to the first wallet the mapper returns for the paying
                // organisation.
                List<OrgWallet> payerWallets = orgWalletMapper.getOrgWalletByOrgId(transactionOrder.getPayOrgId());
                if (payerWallets == null || payerWallets.isEmpty()) {
                    log.error("payeeWallet == null " + orderID + " to " + transactionOrder.getAccountCode());
                    return;
                }

                // Example: credit 1000 reduced to 800 by a 200 payment returns to 1000 here.
                // addWalletDetailForDD records the positive amount with the available balance
                // unchanged.
                updateWalletCredit(payerWallets.get(0), transactionOrder.getAmount());
                addWalletDetailForDD(payerWallets.get(0), transactionOrder.getAmount(), BigDecimal.ZERO, transactionOrder.getOrderId(), transactionOrder.getType());


                log.info("finished the transfer from " + transactionOrder.toString() + " by BNZ ");
            } else if (transactionStatus == TransactionStatus.pending) {
                //pending状态，更新DDResponse表

                log.info("pending--- " + transactionOrder.toString() + " by BNZ ");
                // Pending only records the status; credit is unchanged.
                ddResponse.setStatus("PENDING");
                ddPaymentOrderMapper.update(ddResponse);
            } else if (transactionStatus == TransactionStatus.fail) {
                //fail状态，更新DDResponse表
                ddResponse.setStatus("FAIL");
                // If a stored response for this order was SUCCESS, the credit given back then is
                // taken again: continuing the example, 1000 drops to 800. This runs once per
                // stored SUCCESS row, and the FAIL on ddResponse is saved only after the scan, so
                // the scan sees the statuses stored before this report.
                io.vavr.collection.List.ofAll(ddPaymentOrderMapper.getResponseByOrderId(transactionOrder.getOrderId()))
                        .filter(it -> it.getStatus().equalsIgnoreCase("SUCCESS"))
                        .forEach(ddOrder -> {
                            io.vavr.collection.List.ofAll(orgWalletMapper.getOrgWalletByOrgId(transactionOrder.getPayOrgId()))
                                    .peekOption()
                                    .forEach(wallet -> {
                                        log.warn("DD Transaction , order id :" + transactionOrder.getOrderId() + "changed to failure from success!!!");
                                        AppPaymentServiceImpl.this.updateWalletCredit(wallet, transactionOrder.getPayAmount().setScale(2, BigDecimal.ROUND_HALF_UP).negate());
                                        AppPaymentServiceImpl.this.addWalletDetailForDD(wallet, transactionOrder.getPayAmount().setScale(2, BigDecimal.ROUND_HALF_UP).negate(), BigDecimal.ZERO, transactionOrder.getOrderId(), transactionOrder.getType());

                                    });
                        });
                ddPaymentOrderMapper.update(ddResponse);
                log.error("fail--- " + transactionOrder.toString() + " by BNZ ");
            }
        } else if (transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.DDVerify.getDesc())) {
            if (transactionStatus == TransactionStatus.success) {
                // A success is applied only when the order is not already success and its verify
                // status is not completed; a repeated success report changes nothing, including
                // the response row.
                if (!transactionOrder.getStatus().equals(TransactionStatus.success)
                        && transactionOrder.getVerifyStatus() != VerifyStatus.completed) {
                    ddResponse.setStatus("SUCCESS");
                    ddPaymentOrderMapper.update(ddResponse);
                    transactionOrderModule.updateOrder(transactionOrder.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
                    transactionOrderModule.updateOrder(transactionOrder.getOrderId(), VerifyStatus.completed, UTCTime.getUTCTime());
                }
            } else if (transactionStatus == TransactionStatus.pending ||
                    transactionStatus == TransactionStatus.valid) {
                log.info("pending--- " + transactionOrder.toString() + " by BNZ ");
                // The response status is the enum name in upper case, so valid is stored as VALID;
                // the order goes back to pending either way.
                ddResponse.setStatus(transactionStatus.name().toUpperCase());
                ddPaymentOrderMapper.update(ddResponse);
                transactionOrderModule.updateOrder(transactionOrder.getOrderId(), TransactionStatus.pending, UTCTime.getUTCTime());
                transactionOrderModule.updateOrder(transactionOrder.getOrderId(), VerifyStatus.pending, UTCTime.getUTCTime());
            } else if (transactionStatus == TransactionStatus.fail) {
                log.warn("fail--- "
                        + transactionOrder.toString() + " by BNZ ");
                ddResponse.setStatus("FAIL");
                // Pending DD_REFUND settlement orders tied to earlier SUCCESS responses are marked
                // Rejected with a dishonour reason; settlements in other states are left as they
                // are.
                io.vavr.collection.List.ofAll(ddPaymentOrderMapper.getResponseByOrderId(transactionOrder.getOrderId()))
                        .filter(it -> it.getStatus().equalsIgnoreCase("SUCCESS"))
                        .forEach(ddOrder -> {
                            io.vavr.collection.List.ofAll(settleOrderMapper.getOrdersByOrderIdAndType(ddOrder.getCustomerOrderId(), SettleTypeEnum.DD_REFUND.getCode()))
                                    .filter(order -> order.getStatus().equals(SettleStatusEnum.Pending.getId()))
                                    .forEach(order -> {
                                        log.warn("DDVerify fail from success:" + transactionOrder.toString());
                                        order.setStatus(SettleStatusEnum.Rejected.getId());
                                        order.setReason("DD Verify Transaction Dishonor");
                                        settleOrderMapper.update(order);
                                    });
                        });

                ddPaymentOrderMapper.update(ddResponse);
                // The order takes the incoming fail status after the settlement scan.
                transactionOrderModule.updateOrder(transactionOrder.getOrderId(), transactionStatus, UTCTime.getUTCTime());
                UserVerifyBankAccount userVerifyBankAccount = new UserVerifyBankAccount();
                userVerifyBankAccount.setFileName("");
                userVerifyBankAccount.setUserID(transactionOrder.getUserId());
                userVerifyBankAccount.setUserName(transactionOrder.getPayerName());
                userVerifyBankAccount.setOrderID(transactionOrder.getOrderId());
                userVerifyBankAccount.setAccountNumber(transactionOrder.getBankAccount().replace("-", ""));
                Option.of(bankAccountMapper.getBankAccountByTransactionId(transactionOrder.getOrderId()))
                        .map(BankAccount::getAccountName)
                        .forEach(userVerifyBankAccount::setAccountName);

                userVerifyBankAccount.setHiddenAccountNumber(FinancialUtils.maskBankAccountNumber(transactionOrder.getBankAccount()));
                // The failure event carries the bank account details as JSON, with the account
                // name filled only when a bank account is linked to this order id.
                eventRegisterModule.DoEvent(MisaraEventType.USER_BIND_BANK_ACCOUNT_FAILED, new Gson().toJson(userVerifyBankAccount));
                // Passes verify status 3 for the bank account tied to this order.
                bankAccountModule.updateBankAccountVerifyStatusByOrder(transactionOrder.getOrderId(), 3);
            }
        }
    }

    /**
     * Credits a wallet after a top-up and notifies the payer. The balance change and its detail
     * row are written first; a TopUp order is created here only for payment types other than
     * POLIPAY.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public void topUpWallet(String payerId, String walletId, BigDecimal amount, String topUpId, PaymentType paymentType) {
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCodeForUpdate(walletId);
        updateWalletAmount(wallet, amount);
        // Uses the string-id overload, so the detail row's transaction id is topUpId and the
        // amount is recorded as given.
        addWalletDetail(wallet, amount, BigDecimal.ZERO, topUpId, TransactionTypeEnum.TopUp.getDesc());
        if (paymentType != PaymentType.POLIPAY) {
            // The returned order is not used; the detail row already carries topUpId, and the
            // notification carries an empty id.
            createTopUpTransaction(paymentType, wallet, payerId, amount, "", TransactionTypeEnum.TopUp, false, payerId, wallet.getAccountName());
        }
        INotificationModule.TransContent transContent = new INotificationModule.TransContent();
        CurrencyType currencyType = CurrencyType.getEnum(wallet.getCurrency());
        // These asserts run only with JVM assertions enabled; otherwise a null currency type
        // throws a NullPointerException on the next line.
        assert currencyType != null;
        transContent.currency = currencyType.getDescEng();
        // For CNY wallets the notification shows the organisation's primary currency, the same
        // substitution getPrimaryCurrency makes.
        if (wallet.getCurrency().equals(CurrencyType.CNY.getId())) {
            Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId());
            CurrencyType currencyPrimaryType = CurrencyType.getEnum(organisation.getPrimaryCurrencyId());
            assert currencyPrimaryType != null;
            transContent.currency = currencyPrimaryType.getDescEng();
        }
        transContent.id = 0;
        transContent.read = 0;
        transContent.paymentWay = "Misara";
        transContent.walletName = wallet.getAccountName();
        // The amount is shown unrounded, unlike the payment notifications which round to two
        // places.
        transContent.money = amount.toString();
        transContent.time = UTCTime.getUTCTime();
        transContent.tranID = "";
        transContent.paymentType = TransactionTypeEnum.TopUp.getDesc();
        notificationModule.AddTransNotify(payerId, INotificationModule.NotifyType.NOTIFY_TRANS_LIST, transContent);
    }

    /**
     * Credits the value of an issued QDD_RED_PACKET prize item to the first wallet of the user's
     * organisation and marks the item processed. A missing record, a wrong prize type or an
     * existing activation or redeem date returns false. The order uses the same wallet as payer
     * and payee, with the prize item's transaction id as its nonce. Exceptions mark the
     * transaction rollback-only and return false.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public boolean processRedPacket(LoginContext loginContext, Integer raffleId, Integer prizeItemId) {
        try {
            // The lookup is scoped to the logged-in user id.
            AppPrizeItemDO prizeItem = appRaffleMapper.getIssuedPrizeItemByIdAndUserId(prizeItemId, loginContext.getUserId());
            if (prizeItem == null) {
                log.error("Process RedPacket: prize item not found");
                return false;
            }
            // Either date being set counts as already processed, so a second claim returns false.
            if (StringUtils.isNotBlank(prizeItem.getActivationDate()) || StringUtils.isNotBlank(prizeItem.getRedeemDate())) {
                log.error("Process RedPacket: prize item id = " + prizeItemId + " has been processed already");
                return false;
            }
            AppPrizeDO prize = appRaffleMapper.getPrizeById(prizeItem.getPrizeId());
            if (prize == null) {
                log.error("Process RedPacket: prize not found");
                return false;
            }
            if (!AppPrizeType.QDD_RED_PACKET.getCode().equals(prize.getType())) {
                log.error("Process RedPacket: prize type error, should be " + AppPrizeType.QDD_RED_PACKET.getCode() + ", current is " + prize.getType());
                return false;
            }
            List<OrgWallet> orgWallets = orgWalletMapper.getOrgWalletByOrgId(loginContext.getOrganisationId());
            if (!CollectionUtils.isNotEmpty(orgWallets)) {
                log.error("Process RedPacket: failed to get user wallets");
                return false;
            }
            // The first wallet is re-read with the for-update query so the credit builds on a
            // locked row; no lock key is taken here.
            OrgWallet payerWallet = orgWalletMapper.getOrgWalletByCodeForUpdate(orgWallets.get(0).getAccountCode());
            if (payerWallet == null) {
                log.error("Process RedPacket: failed to get user wallet id = " + orgWallets.get(0).getAccountCode());
                return false;
            }
            //insert transaction
            TransactionOrder payeeTxn = this.createMisaraTransaction(payerWallet, payerWallet, loginContext.getUserId(),
                    loginContext.getUserId(), prize.getValue(), "", "", TransactionTypeEnum.RedPack,
                    prizeItem.getTransactionId());
            // createMisaraTransaction has already notified the user; the order is inserted pending
            // and marked success below.
            transactionOrderModule.addOrder(payeeTxn);
            // The wallet gets the unrounded value, which updateWalletAmount rounds with the sum to
            // two places, while the detail row is given the value rounded first.
            updateWalletAmount(payerWallet, prize.getValue());
            addWalletDetail(payerWallet, prize.getValue().setScale(2, BigDecimal.ROUND_HALF_UP), BigDecimal.ZERO, payeeTxn, false);
            //update tnx state in db
            transactionOrderModule.updateOrder(payeeTxn.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
            String utcStr = UTCTime.getUTCTime();
            // One timestamp is passed for the last three arguments and nulls for the first three.
            this.appRaffleMapper.updatePrizeItem(prizeItem.getId(), null, null, null,
                    utcStr, utcStr, utcStr);
            return true;
        } catch (Exception ex) {
            log.error("Process RedPacket: Failed to process red packet, ex = " + Arrays.toString(ex.getStackTrace()));
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return false;
        }
    }

    /**
     * Builds a pending MISARA order without inserting it; callers call addOrder. It also sends
     * the payee a transfer notification while building, before any balance moves. Exceptions are
     * logged and rethrown, so no partly filled order is returned.
     */
    TransactionOrder createMisaraTransaction(OrgWallet payeeWallet, OrgWallet payerWallet, String payerId, String payeeId, BigDecimal amount, String callbackUrl, String merchantReference, TransactionTypeEnum type, String nonce) {
        TransactionOrder txn = new TransactionOrder();

        try {
            txn.setOrderId(generateOrderId(SYSTEM_ENV));
            txn.setNonce(nonce);
            txn.setType(type.getDesc());
            txn.setInApp(InApp.YES.getId());
            txn.setAmount(amount);
            // Callers pass the amount after coupons and shipping, so amount and payAmount hold the
            // same final figure.
            txn.setPayAmount(txn.getAmount());
            txn.setAccountCode(payeeWallet.getAccountCode());
            txn.setPayAccountId(payerWallet.getAccountCode());
            // productType holds the payer id on these orders.
            txn.setProductType(payerId);
            // The merchant reference is kept as the customer order id, which processCommission and
            // the coupon fee orders copy onto their orders.
            txn.setCustomerOrderId(merchantReference);

            String primaryCcy = getPrimaryCurrency(payeeWallet);
            txn.setCurrency(primaryCcy);
            txn.setPayCurrency(primaryCcy);
            txn.setPayerId(payerId);
            txn.setOrganisationId(payeeWallet.getOrganisationId());
            txn.setPayOrgId(payerWallet.getOrganisationId());
            txn.setUserId(payeeId);
            txn.setStatus(TransactionStatus.pending);

            String paymentMethod = PaymentType.MISARA.getFlag().toLowerCase();
            txn.setPaymentMethod(paymentMethod);
            // A null gateway makes getId throw, and the catch rethrows it wrapped in a
            // RuntimeException.
            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(paymentMethod);
            txn.setGateway(paymentGateway.getId());
            txn.setIp(null);
            txn.setProductName(null);
            txn.setPayerName(payerWallet.getAccountName());
            txn.setPayeeName(payeeWallet.getAccountName());
            txn.setReturnUrl("");
            txn.setCallbackUrl(callbackUrl);
            txn.setPresentQr(null);
            txn.setHostType(PaymentHostedType.MISARA_HOSTED.getCode());
            txn.setGoodsDetail(null);
            // Transfers get no leftAmount; other types start with the full amount left.
            if (type != TransactionTypeEnum.Transfer) {
                txn.setLeftAmount(amount);
            }

            txn.setMerchantFee(BigDecimal.ZERO);
            txn.setGatewayFee(BigDecimal.ZERO);
            txn.setGross(BigDecimal.ZERO);
            txn.setNet(BigDecimal.ZERO);
            String time = UTCTime.getUTCTime();
            txn.setCreateDate(time);
            txn.setModifyDate(time);
            // Verify status is completed at creation, while status stays pending until the caller
            // marks it success.
            txn.setVerifyStatus(VerifyStatus.completed);

            INotificationModule.TransContent transContent = new INotificationModule.TransContent();
            transContent.currency = primaryCcy;
            transContent.id = 0;
            transContent.read = 0;
            transContent.paymentWay = "Misara";
            transContent.walletName = payeeWallet.getAccountName();
            transContent.walletCode = payeeWallet.getAccountCode();
            transContent.money = txn.getAmount().setScale(2, RoundingMode.HALF_UP).toString();
            transContent.time = UTCTime.getUTCTime();
            transContent.tranID = txn.getOrderId();
            // The notification type is Transfer whatever type the order has, RedPack orders
            // included.
            transContent.paymentType = TransactionTypeEnum.Transfer.getDesc();
            log.info(" ------User " + payeeId + "   " + new Gson().toJson(transContent));
            notificationModule.AddTransNotify(payeeId, INotificationModule.NotifyType.NOTIFY_TRANSFER, transContent);


        } catch (Exception ex) {
            // Errors are logged here and rethrown.
            ex.printStackTrace();
            log.info(ex.getMessage());
            throw new RuntimeException(ex.getMessage(), ex);
        }
        log.info(" ------createTransaction finished " + txn);
        return txn;
    }

    /**
     * Returns the English description of the wallet currency, substituting the organisation's
     * primary currency when the wallet is CNY; a missing organisation throws a
     * NullPointerException.
     */
    String getPrimaryCurrency(OrgWallet payeeWallet) {
        String walletCcy = CurrencyType.getEnum(payeeWallet.getCurrency()).getDescEng();
        String primaryCcy = walletCcy;
        if (walletCcy.equals(CurrencyType.CNY.getDescEng())) {
            Organisation organisation = organisationModule.getOrg(payeeWallet.getOrganisationId());
            primaryCcy = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();
        }
        return primaryCcy;
    }

    /**
     * Builds and inserts an order with status created for a wallet top-up. Unlike
     * createMisaraTransaction it inserts the order itself and returns null instead of throwing
     * when anything fails. leftAmount is set only for StaticPay orders built for the receiving
     * side.
     */
    TransactionOrder createTopUpTransaction(PaymentType paymentType, OrgWallet wallet, String payerId, BigDecimal amount, String reference, TransactionTypeEnum type, boolean isPayer, String payerName, String payeeName) {
        TransactionOrder txn = new TransactionOrder();

        try {
            log.info(" ------createTransaction " + wallet + "  " + payerId + " " + amount + " " + reference + " " + type + " " + payerName + " " + payeeName);
            txn.setOrderId(generateOrderId(SYSTEM_ENV));
            txn.setNonce("");
            txn.setType(type.getDesc());
            txn.setInApp(InApp.YES.getId());
            txn.setAmount(amount);
            txn.setPayAmount(txn.getAmount());
            txn.setAccountCode(wallet.getAccountCode());
            txn.setProductType(null);
            txn.setCustomerOrderId(reference);

            String walletCcy = CurrencyType.getEnum(wallet.getCurrency()).getDescEng();
            String primaryCcy = walletCcy;
            if (walletCcy.equals(CurrencyType.CNY.getDescEng())) {
                Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId());
                primaryCcy = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();
            }
            txn.setCurrency(primaryCcy);
            txn.setPayCurrency(primaryCcy);
            txn.setPayerId(payerId);
            txn.setOrganisationId(wallet.getOrganisationId());
            txn.setUserId(payerId);
            txn.setStatus(TransactionStatus.created);

            String paymentMethod = paymentType.getFlag().toLowerCase();
            txn.setPaymentMethod(paymentMethod);
            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(paymentMethod);
            txn.setGateway(paymentGateway.getId());
            txn.setIp(null);
            txn.setProductName(null);
            txn.setPayerName(payerName);
            txn.setPayeeName(payeeName);
            txn.setReturnUrl("");
            txn.setCallbackUrl("");
            txn.setPresentQr(null);
            txn.setHostType(PaymentHostedType.MISARA_HOSTED.getCode());
            txn.setGoodsDetail(null);

            if (type == TransactionTypeEnum.StaticPay && !isPayer) {
                txn.setLeftAmount(amount);
            }

            txn.setMerchantFee(BigDecimal.ZERO);
            txn.setGatewayFee(BigDecimal.ZERO);
            txn.setGross(BigDecimal.ZERO);
            txn.setNet(BigDecimal.ZERO);
            String time = UTCTime.getUTCTime();
            txn.setCreateDate(time);
            txn.setModifyDate(time);

            this.transactionOrderModule.addOrder(txn);

        } catch (Exception ex) {
            ex.printStackTrace();
            log.info(ex.getMessage());
            return null;
        }
        log.info(" ------createTransaction finished " + txn);
        return txn;
    }

    /**
     * Builds and inserts a DD Transfer order whose id comes from the DD counter. The paying
     * account is the first wallet of the payer user's organisation. Any failure is printed and
     * returns null.
     */
    TransactionOrder createTransferBNZTransaction(OrgWallet wallet, String payerId, BigDecimal amount, String reference, String accountNum, String holdName) {
        TransactionOrder txn = new TransactionOrder();

        try {
            log.info(" ------createTransaction " + wallet + "  " + payerId + " " + amount + " " + reference);
            txn.setOrderId(generateDDOrderId(SYSTEM_ENV));
            txn.setNonce("");
            txn.setType(TransactionTypeEnum.Transfer.getDesc());
            txn.setInApp(InApp.YES.getId());
            txn.setAmount(amount);
            txn.setLeftAmount(amount);
            txn.setPayAmount(txn.getAmount());
            txn.setAccountCode(wallet.getAccountCode());
            txn.setProductType(null);
            txn.setBankAccount(accountNum);

            String walletCcy = CurrencyType.getEnum(wallet.getCurrency()).getDescEng();
            String primaryCcy = walletCcy;
            if (walletCcy.equals(CurrencyType.CNY.getDescEng())) {
                Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId());
                primaryCcy = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();
            }
            txn.setCurrency(primaryCcy);
            txn.setPayCurrency(primaryCcy);
            txn.setPayerId(payerId);
            txn.setOrganisationId(wallet.getOrganisationId());
            txn.setUserId(payerId);
            // Status is success from creation; the payee balance is credited later by
            // payByBNZResult.
            txn.setStatus(TransactionStatus.success);

            String paymentMethod = PaymentType.DD.getFlag().toLowerCase();
            txn.setPaymentMethod(paymentMethod);
            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(paymentMethod);
            txn.setGateway(paymentGateway.getId());
            txn.setIp(null);
            txn.setProductName(null);
            txn.setPayerName(holdName);
            txn.setPayeeName(wallet.getAccountName());
            txn.setReturnUrl("");
            txn.setCallbackUrl("");
            txn.setPresentQr(null);
            txn.setHostType(PaymentHostedType.MISARA_HOSTED.getCode());
            txn.setGoodsDetail(null);

            txn.setMerchantFee(BigDecimal.ZERO);
            txn.setGatewayFee(BigDecimal.ZERO);
            txn.setGross(BigDecimal.ZERO);
            txn.setNet(BigDecimal.ZERO);
            String time = UTCTime.getUTCTime();
            txn.setCreateDate(time);
            txn.setModifyDate(time);
            txn.setModifyDate(time);
            // The payer organisation is resolved from the user code and its first wallet becomes
            // the paying account; an empty wallet list throws and the method returns null.
            Organisation organisationPayer = organisationModule.getOrg(organisationModule.getOrgUserByCode(payerId).getOrganisationId());
            List<OrgWallet> orgWalletList = organisationModule.getOrgWalletList(organisationPayer.getId());
            txn.setPayAccountId(orgWalletList.get(0).getAccountCode());
            txn.setPayOrgId(organisationPayer.getId());
            this.transactionOrderModule.addOrder(txn);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.info(ex.getMessage());
            return null;
        }
        log.info(" ------createTransaction finished " + txn);
        return txn;
    }

    /**
     * Builds and inserts a pending DD order for credit payments. An explicit type wins; without
     * one, Online maps to Online and every other app function to StaticPay. Failures return null,
     * and a null appFuncType throws in the first log line and also returns null.
     */
    private TransactionOrder createCreditBNZTransaction(OrgWallet wallet, String payeeId, String payerId, BigDecimal amount, String reference, TransactionTypeEnum type, APPFuncType appFuncType, String accountNumber, String holderName, String callbackUrl, String nonce) {
        TransactionOrder txn = new TransactionOrder();

        try {
            log.info(" ------createTransaction " + wallet + "  " + payerId + " " + amount + " " + reference + " " + appFuncType.toString() + " " + accountNumber + " " + holderName);
            txn.setOrderId(generateDDOrderId(SYSTEM_ENV));
            txn.setNonce(nonce);
            if (type != null) {
                txn.setType(type.getDesc());
            } else {
                if (appFuncType == APPFuncType.Online) {
                    txn.setType(TransactionTypeEnum.Online.getDesc());
                } else {
                    txn.setType(TransactionTypeEnum.StaticPay.getDesc());
                }
            }

            txn.setInApp(InApp.YES.getId());
            txn.setAmount(amount);
            txn.setLeftAmount(amount);
            txn.setPayAmount(txn.getAmount());
            txn.setAccountCode(wallet.getAccountCode());
            txn.setProductType(null);
            txn.setCustomerOrderId(reference);
            txn.setBankAccount(accountNumber);
            txn.setPayerName(holderName);

            String walletCcy = CurrencyType.getEnum(wallet.getCurrency()).getDescEng();
            String primaryCcy = walletCcy;
            if (walletCcy.equals(CurrencyType.CNY.getDescEng())) {
                Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId());
                primaryCcy = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();
            }
            txn.setCurrency(primaryCcy);
            txn.setPayCurrency(primaryCcy);
            txn.setPayerId(payerId);
            txn.setOrganisationId(wallet.getOrganisationId());
            txn.setUserId(payeeId);
            txn.setVerifyStatus(VerifyStatus.completed);
            txn.setStatus(TransactionStatus.pending);

            String paymentMethod = PaymentType.DD.getFlag().toLowerCase();
            txn.setPaymentMethod(paymentMethod);
            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(paymentMethod);
            txn.setGateway(paymentGateway.getId());
            txn.setIp(null);
            txn.setProductName("creditpay");
            txn.setPayeeName(wallet.getAccountName());
            txn.setReturnUrl("");
            // A null callback URL is stored as an empty string.
            txn.setCallbackUrl(Option.of(callbackUrl).getOrElse(""));
            txn.setPresentQr(null);
            txn.setHostType(PaymentHostedType.MISARA_HOSTED.getCode());
            txn.setGoodsDetail(null);

            txn.setMerchantFee(BigDecimal.ZERO);
            txn.setGatewayFee(BigDecimal.ZERO);
            txn.setGross(BigDecimal.ZERO);
            txn.setNet(BigDecimal.ZERO);
            String time = UTCTime.getUTCTime();
            txn.setCreateDate(time);
            txn.setModifyDate(time);
            Organisation organisationPayer = organisationModule.getOrg(organisationModule.getOrgUserByCode(payerId).getOrganisationId());
            List<OrgWallet> orgWalletList = organisationModule.getOrgWalletList(organisationPayer.getId());
            txn.setPayAccountId(orgWalletList.get(0).getAccountCode());
            txn.setPayOrgId(organisationPayer.getId());

            this.transactionOrderModule.addOrder(txn);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex.getMessage());
            return null;
        }

        log.info(" ------createTransaction finished " + txn);
        return txn;
    }

    /**
     * Writes the fee orders a coupon payment produces and marks the coupon takes used, returning
     * the inserted orders for the caller to post to the payee wallet. Orders come in this
     * sequence: commission for the merchant reference, merchant coupon commission and allowance
     * orders, then a MONEY_MORE allowance equal to its discount. Amounts are recomputed from
     * originalAmount, so it must be the pre-coupon amount checkCoupons priced.
     */
    @Override
    public List<TransactionOrder> processCouponAndCommissionAndAllowance(BigDecimal originalAmount, TransactionOrder tnx, AppCouponDO merchantCoupon, AppCouponTakeDO merchantCouponTake, AppCouponDO qddCoupon, AppCouponTakeDO qddCouponTake, String merchantReference) {
        List<TransactionOrder> orders = new ArrayList<>();
        BigDecimal payAmount = originalAmount;
        String utcNowStr = UTCTime.getUTCTime();
        Gson gson = new Gson();
        // A null reference skips the virtual goods commission; processCommission itself also
        // returns null when nothing applies.
        if (merchantReference != null) {
            Option.of(this.processCommission(tnx, merchantReference)).forEach(orders::add);
        }
        if (merchantCoupon != null) {
            // Recomputed here rather than taken from checkCoupons, so it matches only when
            // originalAmount is the amount priced there.
            BigDecimal payAmountAfterMerchantCoupon = CouponHelper.calcPayAmountForAppCoupon(payAmount, merchantCoupon);
            // get coupon good fees
            List<AppGoodFee> fees = this.appGoodFeeMapper.getGoodFeesByGoodTypeAndGoodId(AppGoodFeeGoodType.COUPON.getCode(), merchantCoupon.getId());
            // Fee settings are stored per coupon; with no rows the coupon produces no commission
            // or allowance order.
            AppGoodFee commissionFeeSettings = null;
            BigDecimal commissionFee = null;
            if (CollectionUtils.isNotEmpty(fees)) {
                for (AppGoodFee fee : fees) {
                    if (AppGoodFeeType.COMMISSION.getCode().equals(fee.getFeeType())) {
                        // If several commission rows exist, each gets an order, but the take
                        // records only the last row's fee and settings.
                        commissionFeeSettings = fee;
                        // for commission fee, it is always negative value, because we need to deduct the amount from payee's balance
                        commissionFee = calcGoodFee(payAmountAfterMerchantCoupon, fee);
                        // Commission orders are successful at once for DD and MISARA payments;
                        // otherwise they copy the main order's status.
                        TransactionOrder commissionTnx = TransactionOrder.builder()
                                .orderId(generateOrderId(SYSTEM_ENV))
                                .nonce(tnx.getOrderId())
                                .type(TransactionTypeEnum.Commission.getDesc())
                                .inApp(tnx.getInApp())
                                .currency(tnx.getCurrency())
                                .payCurrency(tnx.getPayCurrency())
                                .organisationId(tnx.getOrganisationId())
                                .userId(tnx.getUserId())
                                .status(PaymentType.DD.getFlag().equalsIgnoreCase(tnx.getPaymentMethod()) || PaymentType.MISARA.getFlag().equalsIgnoreCase(tnx.getPaymentMethod()) ? TransactionStatus.success : tnx.getStatus())
                                .gateway(tnx.getGateway())
                                .returnUrl("")
                                .callbackUrl("")
                                .accountCode(tnx.getAccountCode())
                                .customerOrderId(tnx.getCustomerOrderId())
                                .paymentMethod(tnx.getPaymentMethod())
                                .amount(commissionFee)
                                .build();
                        // Inserted at once and linked to the main order through its nonce.
                        this.transactionOrderModule.addOrder(commissionTnx);
                        orders.add(commissionTnx);
                    } else if (AppGoodFeeType.ALLOWANCE.getCode().equals(fee.getFeeType())) {
                        // Allowance orders are successful at once only for DD; for MISARA they
                        // copy the main order's status.
                        BigDecimal allowanceFee = calcGoodFee(payAmount, fee);
                        // The allowance is priced on the amount before the merchant discount,
                        // while commission uses the amount after it. Example: original 100
                        // discounted to 90, a 2% commission gives -1.80 and a 5% allowance gives
                        // 5.00.
                        TransactionOrder allowanceTnx = TransactionOrder.builder()
                                .orderId(generateOrderId(SYSTEM_ENV))
                                .nonce(tnx.getOrderId())
                                .type(TransactionTypeEnum.Allowance.getDesc())
                                .inApp(tnx.getInApp())
                                .currency(tnx.getCurrency())
                                .payCurrency(tnx.getPayCurrency())
                                .organisationId(tnx.getOrganisationId())
                                .userId(tnx.getUserId())
                                .status(PaymentType.DD.getFlag().equalsIgnoreCase(tnx.getPaymentMethod()) ? TransactionStatus.success : tnx.getStatus())
                                .gateway(tnx.getGateway())
                                .returnUrl("")
                                .callbackUrl("")
                                .accountCode(tnx.getAccountCode())
                                .customerOrderId(tnx.getCustomerOrderId())
                                .paymentMethod(tnx.getPaymentMethod())
                                .amount(allowanceFee)
                                .build();
                        this.transactionOrderModule.addOrder(allowanceTnx);
                        orders.add(allowanceTnx);
                    }
                }
            }
            // The take records the original amount, the merchant discount, the commission as a
            // positive figure or zero, and the serialised fee settings; the prepaid wallet code is
            // kept by the same validTo rule checkCoupons uses.
            if (merchantCouponTake != null) {
                this.appCouponMapper.updateCouponTakeById(merchantCouponTake.getId(), tnx.getPayerId(), tnx.getOrderId(),
                        null, null, CouponTakeStatusEnum.USED.getCode(),
                        null, null, utcNowStr, null, payAmount, payAmount.subtract(payAmountAfterMerchantCoupon), commissionFee != null ? commissionFee.negate() : BigDecimal.ZERO
                        , commissionFeeSettings != null ? gson.toJson(commissionFeeSettings) : null
                        , utcNowStr, (Option.of(merchantCoupon).map(AppCouponDO::getPrepaidWalletCode)
                                .flatMap(Option::of)
                                .map(it -> this.prepaidWalletMapper.getPrepaidWallet(it))
                                .flatMap(Option::of)
                                .map(PrepaidWallet::getValidTo)
                                .flatMap(Option::of)
                                .map(it -> it.compareToIgnoreCase(UTCTime.getUTCTime()) > 0)
                                .getOrElse(true)) ? Option.of(merchantCoupon).map(AppCouponDO::getPrepaidWalletCode).getOrNull() : null
                );
                // Clears the take's new marker if it is still set, then counts the use in a key
                // built from coupon id and user id.
                if (this.noSqlServiceModule.isCouponTakeNew(merchantCouponTake.getUserId(), merchantCoupon.getType(), merchantCouponTake.getId())) {
                    this.noSqlServiceModule.removeCouponTakeNew(merchantCouponTake.getUserId(), merchantCoupon.getType(), merchantCouponTake.getId());
                    log.debug("ProcessCouponAndCommissionAndAllowance: user id = " + merchantCouponTake.getUserId() + ", coupon type = " + merchantCoupon.getType() + ", coupon take id = " + merchantCouponTake.getId() + ", remove new redis key");
                }
                this.noSqlModule.incr("APP_COUPON_" + merchantCouponTake.getCouponId() + "_USED_BY_" + merchantCouponTake.getUserId() + "_COUNT");
                // Closes the payer's first valid applicable-user row for this coupon.
                this.removeGoodApplicableUser(merchantCouponTake.getCouponId(), tnx.getPayerId());
            }
            payAmount = payAmountAfterMerchantCoupon;
        }
        if (qddCoupon != null) {
            // Priced on the amount left after the merchant coupon, matching checkCoupons.
            BigDecimal payAmountAfterQddCoupon = CouponHelper.calcPayAmountForAppCoupon(payAmount, qddCoupon);
            BigDecimal qddDiscount = CouponHelper.calcDiscountForAppCoupon(payAmount, qddCoupon);

            // A MONEY_MORE coupon always produces one allowance order equal to its discount,
            // whether or not a take exists; its status is success for DD and otherwise copies the
            // main order.
            TransactionOrder qddAllowanceTnx = TransactionOrder.builder()
                    .orderId(generateOrderId(SYSTEM_ENV))
                    .nonce(tnx.getOrderId())
                    .type(TransactionTypeEnum.Allowance.getDesc())
                    .inApp(tnx.getInApp())
                    .currency(tnx.getCurrency())
                    .payCurrency(tnx.getPayCurrency())
                    .organisationId(tnx.getOrganisationId())
                    .userId(tnx.getUserId())
                    .status(PaymentType.DD.getFlag().equalsIgnoreCase(tnx.getPaymentMethod()) ? TransactionStatus.success : tnx.getStatus())
                    .gateway(tnx.getGateway())
                    .returnUrl("")
                    .callbackUrl("")
                    .accountCode(tnx.getAccountCode())
                    .customerOrderId(tnx.getCustomerOrderId())
                    .paymentMethod(tnx.getPaymentMethod())
                    .amount(qddDiscount)
                    .build();
            this.transactionOrderModule.addOrder(qddAllowanceTnx);
            orders.add(qddAllowanceTnx);
            if (qddCouponTake != null) {
                log.debug(qddCoupon.toString());
                // A MONEY_MORE take records no commission, no fee settings and no prepaid wallet
                // code.
                this.appCouponMapper.updateCouponTakeById(qddCouponTake.getId(), tnx.getPayerId(), tnx.getOrderId(),
                        null, null, CouponTakeStatusEnum.USED.getCode(),
                        null, null, utcNowStr, null, payAmount, payAmount.subtract(payAmountAfterQddCoupon), BigDecimal.ZERO
                        , null
                        , utcNowStr, null);
                this.noSqlModule.incr("APP_COUPON_" + qddCouponTake.getCouponId() + "_USED_BY_" + qddCouponTake.getUserId() + "_COUNT");
                if (this.noSqlServiceModule.isCouponTakeNew(qddCouponTake.getUserId(), qddCoupon.getType(), qddCouponTake.getId())) {
                    this.noSqlServiceModule.removeCouponTakeNew(qddCouponTake.getUserId(), qddCoupon.getType(), qddCouponTake.getId());
                    log.debug("ProcessCouponAndCommissionAndAllowance: user id = " + qddCouponTake.getUserId() + ", coupon type = " + qddCoupon.getType() + ", coupon take id = " + qddCouponTake.getId() + ", remove new redis key");
                }
                this.removeGoodApplicableUser(qddCouponTake.getCouponId(), tnx.getPayerId());

            }
            payAmount = payAmountAfterQddCoupon;
        }
        return orders;
    }

    /**
     * Marks the first valid applicable-user row for this coupon and user as Used and clears its
     * virtual good order id; if no row exists nothing changes.
     */
    private void removeGoodApplicableUser(Integer couponId, String userId) {
        AppGoodApplicableUser applicableUser = this.appCouponMapper.getFirstValidGoodApplicableUserByGoodTypeAndGoodIdAndUserId(AppGoodFeeGoodType.COUPON.getCode(), couponId, userId);
        if (applicableUser != null) {
            int result = this.appCouponMapper.updateGoodApplicableUserStatusAndVirtualGoodOrderIdById(applicableUser.getId(), AppGoodApplicableUserStatus.Used.getCode(), null);
            log.info("RemoveGoodApplicableUser: remove result =  " + result + ", data = " + new Gson().toJson(applicableUser));
        }
    }

    /**
     * Adds a positive fixed fee and a positive rate fee capped by a positive maxFee, negates the
     * sum for COMMISSION rows and rounds HALF_UP to two places. Example: amount 200, fixed 0.30,
     * rate 0.02 gives 4.00 capped to 3.00 by maxFee 3, so 3.30, or -3.30 for a commission. Null or
     * non-positive parts are ignored, so a row with none yields 0.00.
     */
    private BigDecimal calcGoodFee(BigDecimal amount, AppGoodFee goodFee) {
        BigDecimal fee = BigDecimal.ZERO;
        if (goodFee.getFixedFee() != null && goodFee.getFixedFee().compareTo(BigDecimal.ZERO) > 0) {
            fee = fee.add(goodFee.getFixedFee());
        }
        if (goodFee.getFeeRate() != null && goodFee.getFeeRate().compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal rateFee = amount.multiply(goodFee.getFeeRate());
            if (goodFee.getMaxFee() != null && goodFee.getMaxFee().compareTo(BigDecimal.ZERO) > 0 && rateFee.compareTo(goodFee.getMaxFee()) > 0) {
                rateFee = goodFee.getMaxFee();
            }
            fee = fee.add(rateFee);
        }
        if (AppGoodFeeType.COMMISSION.getCode().equals(goodFee.getFeeType())) {
            fee = fee.negate();
        }
        return fee.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Classifies a signed amount: zero or negative is Commission, positive is Allowance.
     * processCommission passes the negated commission, so a fee of 1.50 becomes -1.50 and is typed
     * Commission, while a negative calculated fee becomes a positive Allowance.
     */
    private static TransactionTypeEnum checkType(final BigDecimal subMoneyAmount) {
        if (subMoneyAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return TransactionTypeEnum.Commission;
        }
        return TransactionTypeEnum.Allowance;
    }

    /**
     * Builds and inserts a commission order for the virtual goods order named by merchantReference
     * and returns it, or null when the reference is null, no virtual goods order matches or
     * calcCommissionFee returns nothing. The fee is negated so it deducts from the payee, and the
     * order's nonce holds the main order id. Status is success for DD and MISARA payments and
     * otherwise copies the main order.
     */
    private TransactionOrder processCommission(TransactionOrder txn, String merchantReference) {
        return Option.of(merchantReference)
                .map(it -> this.virtualGoodsOrderMapper.selectOneByOrderId(it))
                .flatMap(Option::of)
                .flatMap(it -> this.walletTransactionModule.calcCommissionFee(txn, it))
                .map(BigDecimal::negate)
                .map(it -> TransactionOrder.builder()
                        .orderId(generateOrderId(SYSTEM_ENV))
                        .nonce(txn.getOrderId())
                        .type(checkType(it).getDesc())
                        .inApp(txn.getInApp())
                        .currency(txn.getCurrency())
                        .payCurrency(txn.getPayCurrency())
                        .organisationId(txn.getOrganisationId())
                        .userId(txn.getUserId())
                        .status(txn.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag()) || txn.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag()) ? TransactionStatus.success : txn.getStatus())
                        .gateway(txn.getGateway())
                        .returnUrl("")
                        .callbackUrl("")
                        .accountCode(txn.getAccountCode())
                        .customerOrderId(txn.getCustomerOrderId())
                        .paymentMethod(txn.getPaymentMethod())
                        .amount(it)
                        .build()
                )
                .map(it -> {
                    this.transactionOrderModule.addOrder(it);
                    return it;
                })
                .getOrNull();
    }


    /**
     * Regular order ids come from one shared counter, separate from the DD counter below.
     */
    private String generateOrderId(String env) {
        String autoIncrementId = noSqlServiceModule.getAutoIncrementOrderID();
        return GenerateTransactionOrderId.getTransactionOrderId(null, false, autoIncrementId, env);
    }

    /**
     * DD orders draw from their own counter, so DD and regular ids advance independently.
     */
    private String generateDDOrderId(String env) {
        String autoIncrementId = noSqlServiceModule.getAutoDDIncrementOrderID();
        return GenerateTransactionOrderId.getTransactionOrderId(null, false, autoIncrementId, env);
    }

    /**
     * Writes the wallet's amount plus updateMoney, rounded HALF_UP to two places, through a fresh
     * OrgWallet holding only code, amount and modify time. The wallet passed in is not changed;
     * the addWalletDetail call that follows advances it. Example: in memory 100.00 plus 25.505
     * writes 125.51, and the object keeps 100.00 until the detail row is added.
     */
    private void updateWalletAmount(OrgWallet wallet, BigDecimal updateMoney) {
        OrgWallet updateWallet = new OrgWallet();
        updateWallet.setAccountCode(wallet.getAccountCode());
        updateWallet.setAmount(wallet.getAmount().add(updateMoney).setScale(2, BigDecimal.ROUND_HALF_UP));
        String updateTime = UTCTime.getUTCTime();
        updateWallet.setModifyDate(updateTime);
        orgWalletMapper.updateWallet(updateWallet);
        log.info(updateWallet.toString());
    }

    /**
     * Same write for credit. Neither this method nor addWalletDetailForDD advances the in-memory
     * credit, so a second credit change on the same object would start from the old credit.
     */
    private void updateWalletCredit(OrgWallet wallet, BigDecimal updateMoney) {
        OrgWallet updateWallet = new OrgWallet();
        updateWallet.setAccountCode(wallet.getAccountCode());
        updateWallet.setCredit(wallet.getCredit().add(updateMoney).setScale(2, BigDecimal.ROUND_HALF_UP));
        String updateTime = UTCTime.getUTCTime();
        updateWallet.setModifyDate(updateTime);
        orgWalletMapper.updateWallet(updateWallet);
        log.info(updateWallet.toString());
    }

    /**
     * Detail row for a change identified by a plain id and type. It records the available balance
     * after the change, then advances the in-memory wallet so the next updateWalletAmount builds
     * on it. Unlike the order overload, a null unavailable amount throws here, and the transaction
     * amount is updateMoney as given.
     */
    private void addWalletDetail(OrgWallet wallet, BigDecimal updateMoney, BigDecimal updateUnavailableMoney, String txnId, String txnType) {
        WalletDetail walletDetail = new WalletDetail();
        walletDetail.setCode(wallet.getAccountCode());
        walletDetail.setCurrency(wallet.getCurrency());
        if (wallet.getCurrency().equals(CurrencyType.CNY.getId())) {
            Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId());
            walletDetail.setCurrency(organisation.getPrimaryCurrencyId());
        }
        walletDetail.setAvailableBalance(wallet.getAmount().add(updateMoney.setScale(2, BigDecimal.ROUND_HALF_UP)));
        walletDetail.setUnavailableBalance(wallet.getUnavailableAmount().add(updateUnavailableMoney.setScale(2, BigDecimal.ROUND_HALF_UP)));
        wallet.setAmount(walletDetail.getAvailableBalance());
        wallet.setUnavailableAmount(walletDetail.getUnavailableBalance());
        walletDetail.setTransactionId(txnId);
        walletDetail.setTransactionType(txnType);
        walletDetail.setTransactionAmount(updateMoney);
        walletDetail.setCreateDate(UTCTime.getUTCTime());
        walletDetailMapper.saveOne(walletDetail);
        log.info(walletDetail.toString());
    }

    /**
     * Detail row for a credit change: the available balance is copied unchanged and the wallet
     * object is not advanced, while the transaction amount carries the credit movement, negative
     * when credit is used.
     */
    private void addWalletDetailForDD(OrgWallet wallet, BigDecimal updateMoney, BigDecimal updateUnavailableMoney, String txnId, String txnType) {
        WalletDetail walletDetail = new WalletDetail();
        walletDetail.setCode(wallet.getAccountCode());
        walletDetail.setCurrency(wallet.getCurrency());
        if (wallet.getCurrency().equals(CurrencyType.CNY.getId())) {
            Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId());
            walletDetail.setCurrency(organisation.getPrimaryCurrencyId());
        }
        walletDetail.setAvailableBalance(wallet.getAmount());
        walletDetail.setUnavailableBalance(wallet.getUnavailableAmount().add(updateUnavailableMoney.setScale(2, BigDecimal.ROUND_HALF_UP)));
        walletDetail.setTransactionId(txnId);
        walletDetail.setTransactionType(txnType);
        walletDetail.setTransactionAmount(updateMoney);
        walletDetail.setCreateDate(UTCTime.getUTCTime());
        walletDetailMapper.saveOne(walletDetail);
        log.info(walletDetail.toString());
    }

    /**
     * Detail row tied to an order. The balance uses updateMoney rounded to two places, but the
     * transaction amount is the order amount, negated for the payer: a payer debit of -10.01 for
     * an order of 10.005 records -10.005. A null unavailable amount counts as zero. The wallet
     * object is advanced so the next write on it starts from the new balance.
     */
    private void addWalletDetail(OrgWallet wallet, BigDecimal updateMoney, BigDecimal updateUnavailableMoney, TransactionOrder txn, boolean isPayer) {
        WalletDetail walletDetail = new WalletDetail();
        walletDetail.setCode(wallet.getAccountCode());
        walletDetail.setCurrency(wallet.getCurrency());
        if (wallet.getCurrency() == CurrencyType.CNY.getId()) {
            Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId());
            walletDetail.setCurrency(organisation.getPrimaryCurrencyId());
        }
        walletDetail.setAvailableBalance(wallet.getAmount().add(updateMoney.setScale(2, BigDecimal.ROUND_HALF_UP)));
        walletDetail.setUnavailableBalance(Option.of(wallet.getUnavailableAmount()).getOrElse(BigDecimal.ZERO).add(Option.of(updateUnavailableMoney).map(it -> it.setScale(2, BigDecimal.ROUND_HALF_UP)).getOrElse(BigDecimal.ZERO)));
        wallet.setAmount(walletDetail.getAvailableBalance());
        wallet.setUnavailableAmount(walletDetail.getUnavailableBalance());
        walletDetail.setTransactionId(txn.getOrderId());
        walletDetail.setTransactionType(txn.getType());
        if (isPayer) {
            walletDetail.setTransactionAmount(txn.getAmount().negate());
        } else {
            walletDetail.setTransactionAmount(txn.getAmount());
        }
        walletDetail.setCreateDate(UTCTime.getUTCTime());

        walletDetailMapper.saveOne(walletDetail);
    }
}
