/*
 * Contract for one payment channel's notifier: it turns gateway responses into asynchronous pay
 * data and synchronous return data, and supplies reply and merchant-notification objects.
 */
package net.misara.merchant.controller.payment.notify;

import java.util.Map;

import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

/**
 * @Description: 通知数据生成接口
 */
public interface INotify {
    IResponsePayData getResponsePayData(Object response, Map<String, Object> ext);

    IResponseBackData getResponseBackData();

    IResponseToMerchantData getResponseToMerchantData();

    ISyncResponsPayData getSyncResponsePayData(Object response);
}
