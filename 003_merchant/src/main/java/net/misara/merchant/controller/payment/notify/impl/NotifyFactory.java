/*
 * Picks the notifier for a payment channel, so that callers can handle gateway notifications
 * through INotify alone. The notifier beans are injected into fields by Spring, and getNotifyWay
 * returns one of these instances by a switch on the PaymentType enum. It never creates a new
 * object. The same notifier object is handed to every caller that asks for that channel, so
 * notifiers must not keep per-request state in fields.
 */
package net.misara.merchant.controller.payment.notify.impl;

import net.misara.common.domain.PaymentType;
import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.impl.alipay.AliPayNotify;
import net.misara.merchant.controller.payment.notify.impl.bnz.BNZNotify;
import net.misara.merchant.controller.payment.notify.impl.flo2cash.Flo2CashNotify;
import net.misara.merchant.controller.payment.notify.impl.payease.PayeaseNotify;
import net.misara.merchant.controller.payment.notify.impl.polipay.PoliNotify;
import net.misara.merchant.controller.payment.notify.impl.unionpay.UnionpayNotify;
import net.misara.merchant.controller.payment.notify.impl.wechat.WechatNotify;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: Notify工厂
 */
@Service
public class NotifyFactory {

    /**
     * One injected notifier per supported channel. A new channel needs a field here and a case in
     * getNotifyWay.
     */
    @Autowired
    PayeaseNotify payeaseNotify;

    @Autowired
    WechatNotify wechatNotify;

    @Autowired
    AliPayNotify aliPayNotify;

    @Autowired
    Flo2CashNotify flo2CashNotify;

    @Autowired
    UnionpayNotify unionpayNotify;

    @Autowired
    PoliNotify poliNotify;

    @Autowired
    BNZNotify bnzNotify;


    /**
     * A channel without a case returns null, so callers must check the result. A null paymentType
     * throws NullPointerException at the switch. The DD channel maps to the BNZ notifier.
     */
    public INotify getNotifyWay(PaymentType paymentType) {
        INotify notify = null;
        switch (paymentType) {
            case PAYEASE:
                notify = payeaseNotify;
                break;
            case WECHAT:
                notify = wechatNotify;
                break;
            case ALIPAY:
                notify = aliPayNotify;
                break;
            case FLO2CASH:
                notify = flo2CashNotify;
                break;
            case UNIONPAY:
                notify = unionpayNotify;
                break;
            case POLIPAY:
                notify = poliNotify;
                break;
            case DD:
                notify = bnzNotify;
                break;
            default:
                break;
        }

        return notify;
    }

}
