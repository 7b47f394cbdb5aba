/*
 * Resolves a payment type, given either as a PaymentType or as its stored int code, to the
 * IPayment channel that handles it. The int overload converts the code with PaymentType.getEnum
 * and then delegates to the enum overload, returning null for an unknown code. Most channels are
 * Spring-injected fields, while NZBANK uses an instance that the factory creates itself. Every
 * call returns the same field reference, so callers share the channel objects.
 */
package net.misara.merchant.controller.payment.pay.impl;

import net.misara.common.domain.PaymentType;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.impl.alipay.AliPayPayment;
import net.misara.merchant.controller.payment.pay.impl.bnz.BNZPayment;
import net.misara.merchant.controller.payment.pay.impl.flo2cash.Flo2cashPayment;
import net.misara.merchant.controller.payment.pay.impl.jdpay.JdPayPayment;
import net.misara.merchant.controller.payment.pay.impl.nzBankPay.NZBankPayment;
import net.misara.merchant.controller.payment.pay.impl.payease.PayeasePayment;
import net.misara.merchant.controller.payment.pay.impl.polipay.PoliPayment;
import net.misara.merchant.controller.payment.pay.impl.unionpay.UnionPayment;
import net.misara.merchant.controller.payment.pay.impl.wechat.WechatPayment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: Payment工厂
 */
@Service
public class PaymentFactory {

    /**
     * getPaymentWay hands out each injected channel as it is, so adding a type needs both a field
     * here and a case in the switch below.
     */
    @Autowired
    PayeasePayment payeasePayment;

    @Autowired
    WechatPayment wechatPayment;

    @Autowired
    AliPayPayment aliPayPayment;

    @Autowired
    JdPayPayment jdPayPayment;

    @Autowired
    Flo2cashPayment flo2cashPayment;

    @Autowired
    UnionPayment unionPayment;

    @Autowired
    PoliPayment poliPayment;

    @Autowired
    BNZPayment bnzPayment;

    // not a Spring bean and holds no state
    private final NZBankPayment nzBankPayment = new NZBankPayment();

    /**
     * gateway is the PaymentType code stored on the order. An unknown code yields null.
     */
    public IPayment getPaymentWay(int gateway) {
        PaymentType paymentType = PaymentType.getEnum(gateway);
        // This null check matters because switching on a null enum throws NullPointerException, so
        // an unknown code yields null instead.
        return paymentType == null ? null : getPaymentWay(paymentType);
    }

    /**
     * Maps a payment type to its payment channel. DD is served by the BNZ channel. Any other type
     * yields null.
     */
    public IPayment getPaymentWay(PaymentType paymentType) {
        IPayment payment = null;
        // If this overload is called directly with null, the switch throws NullPointerException;
        // only the int overload guards against that.
        switch (paymentType) {
            case PAYEASE:
                payment = payeasePayment;
                break;
            case WECHAT:
                payment = wechatPayment;
                break;
            case ALIPAY:
                payment = aliPayPayment;
                break;
            case JDPAY:
                payment = jdPayPayment;
                break;
            case FLO2CASH:
                payment = flo2cashPayment;
                break;
            case UNIONPAY:
                payment = unionPayment;
                break;
            case POLIPAY:
                payment = poliPayment;
                break;
            case DD:
                payment = bnzPayment;
                break;
            // Unlike the other cases, this returns the factory's own NZBankPayment instance rather
            // than an injected one.
            case NZBANK:
                payment = nzBankPayment;
                break;
            default:
                break;
        }
        return payment;
    }
}
