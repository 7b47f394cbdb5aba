/*
 * Declares handling of payment gateway notifications. processPayNotify returns a String and
 * processPaySyncNotify returns a RedirectView, while UnionPay data strings and PayEase foreign
 * exchange data have their own entry points.
 */
package net.misara.merchant.service;

import java.util.Map;

import net.misara.common.controller.payment.notify.impl.payease.PayeaseForeignExchangeData;
import net.misara.common.domain.PaymentType;
import net.misara.merchant.controller.payment.notify.impl.unionpay.UnionpayResponsePayData;

import org.springframework.web.servlet.view.RedirectView;

/**
 * @description: payment notify service
 */
public interface INotifyService {

    /**
     * Handle online payment API's call back request.
     */
    String processPayNotify(PaymentType paymentType, Object requestParameters, Map<String, Object> paymentInfo);

    RedirectView processPaySyncNotify(PaymentType paymentType, Object requestParameters);

    /**
     * Turns a raw String into UnionpayResponsePayData.
     */
    UnionpayResponsePayData convert(String data);

    Boolean handlePayeaseForeignExchangeRequest(PayeaseForeignExchangeData data);
}
