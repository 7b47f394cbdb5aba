/*
 * Classifies transaction orders for payment flows: whether an order, in its database model or its
 * Redis form, counts as offline, and whether a payment method or transaction type may be refunded.
 * The two isOfflineTxn overloads apply the same type and in-app rules but read the hosted type
 * from differently named getters and compare it in different ways.
 */
package net.misara.common.util;

import net.misara.common.domain.InApp;
import net.misara.common.domain.PaymentHostedType;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;

public class TransactionUtils {

    /**
     * Offline when the type matches SpotPay or BarcodePay ignoring case, when it is StaticPay or
     * Invoice and the in-app flag resolves to InApp.NO, or when the host type, turned into a
     * string, equals the merchant-hosted code; a null type just fails each equalsIgnoreCase check.
     */
    public static boolean isOfflineTxn(TransactionOrder txn) {
        InApp inApp = InApp.getInApp(txn.getInApp());
        return TransactionTypeEnum.SpotPay.getDesc().equalsIgnoreCase(txn.getType()) ||
               TransactionTypeEnum.BarcodePay.getDesc().equalsIgnoreCase(txn.getType()) ||
               (TransactionTypeEnum.StaticPay.getDesc().equalsIgnoreCase(txn.getType()) && inApp == InApp.NO) ||
               (TransactionTypeEnum.Invoice.getDesc().equalsIgnoreCase(txn.getType()) && inApp == InApp.NO) ||
               (txn.getHostType() != null && PaymentHostedType.MERCHANT_HOSTED.getCode().equals(String.valueOf(txn.getHostType())));
    }

    /**
     * Same rules as the overload above, except the hosted type is passed straight to equals
     * without String.valueOf, so it matches only when getHostedType returns an object equal to the
     * merchant-hosted code.
     */
    public static boolean isOfflineTxn(TransactionOrderRedis txn) {
        InApp inApp = InApp.getInApp(txn.getInApp());
        return TransactionTypeEnum.SpotPay.getDesc().equalsIgnoreCase(txn.getType()) ||
            TransactionTypeEnum.BarcodePay.getDesc().equalsIgnoreCase(txn.getType()) ||
            (TransactionTypeEnum.StaticPay.getDesc().equalsIgnoreCase(txn.getType()) && inApp == InApp.NO) ||
            (TransactionTypeEnum.Invoice.getDesc().equalsIgnoreCase(txn.getType()) && inApp == InApp.NO) ||
            (txn.getHostedType() != null && PaymentHostedType.MERCHANT_HOSTED.getCode().equals(txn.getHostedType()));
    }

    /**
     * Case-insensitive allow-list of refundable method names; a null method throws
     * NullPointerException because equalsIgnoreCase is called on it.
     */
    public static boolean couldPaymentMethodBeRefunded(String paymentMethod) {
        return (paymentMethod.equalsIgnoreCase("wechat") ||
            paymentMethod.equalsIgnoreCase("alipay") ||
            paymentMethod.equalsIgnoreCase("unionpay") ||
            paymentMethod.equalsIgnoreCase("misara") ||
            paymentMethod.equalsIgnoreCase("polipay") ||
            paymentMethod.equalsIgnoreCase("polipay_app") ||
            paymentMethod.equalsIgnoreCase("dd") ||
            paymentMethod.equalsIgnoreCase("upi_qr_code") ||
            paymentMethod.equalsIgnoreCase("azupay") ||
            paymentMethod.equalsIgnoreCase("upi_upop"));
    }

    /**
     * Unlike the method check this match is case-sensitive against each enum description, and a
     * null type throws.
     */
    public static boolean couldTypeBeRefunded(String type) {
        return type.equals(TransactionTypeEnum.Online.getDesc()) ||
            type.equals(TransactionTypeEnum.SpotPay.getDesc()) ||
            type.equals(TransactionTypeEnum.InStore.getDesc()) ||
            type.equals(TransactionTypeEnum.StaticPay.getDesc()) ||
            type.equals(TransactionTypeEnum.Invoice.getDesc()) ||
            type.equals(TransactionTypeEnum.BarcodePay.getDesc()) ||
            type.equals(TransactionTypeEnum.MiniAppPay.getDesc()) ||
            type.equals(TransactionTypeEnum.DDVerify.getDesc());
    }

}
