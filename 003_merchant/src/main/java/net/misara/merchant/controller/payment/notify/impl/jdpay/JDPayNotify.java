/*
 * Registers a Spring service implementing INotify whose four methods each return null. A caller
 * that routes a notification here therefore receives no pay data, no reply builder, no merchant
 * reply and no sync data, and must handle null from each.
 */
package net.misara.merchant.controller.payment.notify.impl.jdpay;

import java.util.Map;

import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

import org.springframework.stereotype.Service;

@Service
public class JDPayNotify implements INotify {

    @Override
    public IResponsePayData getResponsePayData(Object response, Map<String, Object> ext) {
        return null;
    }

    @Override
    public IResponseBackData getResponseBackData() {
        return null;
    }

    @Override
    public IResponseToMerchantData getResponseToMerchantData() {
        return null;
    }

    @Override
    public ISyncResponsPayData getSyncResponsePayData(Object response) {
        return null;
    }

}
