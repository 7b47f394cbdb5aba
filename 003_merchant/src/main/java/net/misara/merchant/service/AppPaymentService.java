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
      * amount and the coupons are passed together so the check can weigh the coupons against that
      * amount.
      */
     TransactionCouponInfo checkCoupons(String payerId, String payerWalletId, String payeeId, String payeeWalletId,
                                               BigDecimal amount,List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons);

     /**
      * Takes two amounts, amount and shippingFee, side by side. Both are BigDecimal, so passing
      * them in the wrong order still compiles.
      */
     WalletToWalletWithOrderResponse payByMisaraForStatic(String payerId, String payerWalletId,
                                                           String payeeId, String payeeWalletId,
                                                           BigDecimal amount, BigDecimal shippingFee,
                                                           List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons,
                                                           String callbackUrl, String merchantReference, TransactionTypeEnum type,
                                                           String nonce);

     /**
      * Many String parameters sit next to each other. Their order is the only guard against mixing
      * up wallet codes, coupon code, callback URL and merchant reference.
      */
     WalletToWalletResponse payByMisara(String payerId, String payerWalletId, String payeeId,
                                         String payeeWalletId, BigDecimal amount, String couponTakenCodeOrCouponId, String callbackUrl, String merchantReference,
                                         TransactionTypeEnum type, String nonce);

     /**
      * Takes two coupon pairs, each an AppCouponDO with its AppCouponTakeDO. The first pair is the
      * merchant one and the second the QDD one, and each pair must stay together.
      */
     List<TransactionOrder> processCouponAndCommissionAndAllowance(BigDecimal originalAmount, TransactionOrder tnx,AppCouponDO merchantCoupon, AppCouponTakeDO merchantCouponTake, AppCouponDO qddCoupon, AppCouponTakeDO qddCouponTake, String merchantReference);

     /**
      * Coupon code, bank id, callback URL and reference are separate Strings in this order.
      * Swapping any two of them still compiles.
      */
     WalletToWalletResponse payByBNZCredit(String payerId, String payerWalletId,
                                           String payeeId, String payeeWalletId,
                                           BigDecimal amount, String couponTakenCodeOrCouponId, String bankID, String callbackUrl,
                                           String reference, TransactionTypeEnum type, APPFuncType appFuncType,
                                           String nonce);

     /**
      * Unlike payByMisaraForStatic, the type here is APPFuncType rather than TransactionTypeEnum,
      * and a bank id comes before the callback URL and reference.
      */
     WalletToWalletWithOrderResponse payByDirectDebitForStatic(String payerId, String payerWalletId,
                                                               String payeeId, String payeeWalletId,
                                                               BigDecimal amount, BigDecimal shippingFee,
                                                               List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons,
                                                               String bankId, String callbackUrl, String reference, APPFuncType appFuncType,
                                                               String nonce);

     WalletToWalletResponse payByBNZBankAccount(String payerId, String payerWalletId,
                                                String payeeId, String payeeWalletId,
                                                BigDecimal amount, String couponTakenCodeOrCouponId, String callbackUrl,
                                                String reference, String bankID, APPFuncType appFuncType);

     WalletToWalletResponse payByPolipay(String payeeId, String payeeWalletId,
                                         String payerId, String payerWalletId, BigDecimal amount,
                                         String callbackUrl, String reference, TransactionTypeEnum type);

     /**
      * The payer's id and wallet come before the payee's here, the other way round from
      * payByPolipay.
      */
     WalletToWalletWithOrderResponse payByPolipayWithCoupons(String payerId, String payerWalletId,
                                                             String payeeId, String payeeWalletId,
                                                             BigDecimal amount, BigDecimal shippingFee,
                                                             List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons, String callbackUrl,
                                                             String reference, TransactionTypeEnum type);

    public String topUpWalletPoli(String payerId, String payerWalletId, String amount, String source);

    public void payByBNZResult(DDResponse ddResponse, TransactionStatus transactionStatus);

     void topUpWallet(String payerId, String walletId, BigDecimal amount, String topUpId,
                                 PaymentType paymentType);

     boolean processRedPacket(LoginContext loginContext, Integer raffleId, Integer prizeItemId);
}
