package net.misara.merchant.service;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.AppCouponDO;
import net.misara.common.model.AppCouponTakeDO;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletWithOrderResponse;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;
import net.misara.merchant.controller.payment.schema.TransactionCouponInfo;
import net.misara.merchant.model.DDResponse;

public interface AppPaymentService {

     /**
      * transactionAmount and the coupons are passed together so the check can weigh the coupons
      * against that amount.
      */
     TransactionCouponInfo checkCoupons(String userId, String orgId, String walletCode, String currency,
                                               BigDecimal transactionAmount,List<AppStaticPayCoupon> coupons, boolean step);

     /**
      * Takes two amounts, transactionAmount and payAmount, side by side. Both are BigDecimal, so
      * passing them in the wrong order still compiles.
      */
     WalletToWalletWithOrderResponse payByMisaraForStatic(String fromUserId, String fromWalletCode,
                                                           String toOrgId, String toWalletCode,
                                                           BigDecimal transactionAmount, BigDecimal payAmount,
                                                           List<AppStaticPayCoupon> coupons, boolean useCoupons,
                                                           String remark, String ext, TransactionTypeEnum type,
                                                           String canteenPayUserId);

     /**
      * Many String parameters sit next to each other. Their order is the only guard against mixing
      * up wallet codes, currency and remark.
      */
     WalletToWalletResponse payByMisara(String fromUserId, String fromWalletCode, String toOrgId,
                                         String toWalletCode, BigDecimal amount, String targetCurrency, String remark, String ext,
                                         TransactionTypeEnum type, String instrument);

     /**
      * Takes two coupon pairs, each an AppCouponDO with its AppCouponTakeDO. The second pair is
      * the commission one, and each pair must stay together.
      */
     List<TransactionOrder> processCouponAndCommissionAndAllowance(BigDecimal balanceAmount, TransactionOrder payerTxOrder,AppCouponDO couponDO, AppCouponTakeDO couponTakeDO, AppCouponDO commissionCouponDO, AppCouponTakeDO commissionTakeDO, String walletCode);

     /**
      * Card number, expiry month, expiry year and security code are separate Strings in this
      * order. Swapping month and year still compiles.
      */
     WalletToWalletResponse payByBNZCredit(String fromUserId, String fromWalletCode,
                                           String toOrgId, String toWalletCode,
                                           BigDecimal amount, String cardNumber, String expireMonth, String expireYear,
                                           String securityCode, TransactionTypeEnum type, APPFuncType appFuncType,
                                           String canteenPayUserId);

     /**
      * Unlike payByMisaraForStatic, the type here is APPFuncType rather than TransactionTypeEnum,
      * and an instrument string comes before it.
      */
     WalletToWalletWithOrderResponse payByDirectDebitForStatic(String fromUserId, String fromWalletCode,
                                                               String toOrgId, String toWalletCode,
                                                               BigDecimal amount, BigDecimal payAmount,
                                                               List<AppStaticPayCoupon> coupons, boolean useCoupons,
                                                               String remark, String ext, String instrument, APPFuncType type,
                                                               String canteenPayUserId);

     WalletToWalletResponse payByBNZBankAccount(String fromUserId, String fromWalletCode,
                                                String toOrgId, String toWalletCode,
                                                BigDecimal amount, String bankAccountNumber, String bankAccountName,
                                                String bankBranch, String particulars, APPFuncType type);

     WalletToWalletResponse payByPolipay(String fromUserId, String fromWalletCode,
                                         String toOrgId, String toWalletCode, BigDecimal amount,
                                         String particulars, String remark, TransactionTypeEnum type);

     /**
      * Payer and payee are named originUserId/originWalletCode and amountCode/targetWalletCode
      * here, not from/to as in the other methods.
      */
     WalletToWalletWithOrderResponse payByPolipayWithCoupons(String originUserId, String originWalletCode,
                                                             String amountCode, String targetWalletCode,
                                                             BigDecimal transactionAmount, BigDecimal payAmount,
                                                             List<AppStaticPayCoupon> coupons, boolean useCoupons, String remark,
                                                             String instrument, TransactionTypeEnum type);

    public String topUpWalletPoli(String userId, String walletId, String currency, String remark);

    public void payByBNZResult(DDResponse response, TransactionStatus status);

     void topUpWallet(String transactionId, String bankReference, BigDecimal amount, String walletCode,
                                 PaymentType type);

     boolean processRedPacket(LoginContext loginContext, Integer allowanceId, Integer couponTakeId);
}
