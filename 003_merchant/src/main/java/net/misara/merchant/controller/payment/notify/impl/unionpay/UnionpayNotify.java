/*
 * Adapts UnionPay gateway callbacks to the notify interface. Asynchronous and synchronous
 * responses arrive already bound to UnionpayResponsePayData or UnionpaySyncResponsePayData, and
 * are handed back after a cast. Replies to the gateway come from a new UnionpayResponseBackData.
 * The injected security directory is stored in a static field so that pay-data objects can read it
 * directly when they check signatures.
 */
package net.misara.merchant.controller.payment.notify.impl.unionpay;

import java.util.Map;

import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("unionpayNotify")
public class UnionpayNotify implements INotify {
    private static final Logger logger = LoggerFactory.getLogger(UnionpayNotify.class);

    /** The directory of the security.nzd/aud.properties files that name the gateway's certificate. */
    static String securityDir;

    /**
     * Spring calls this setter when it builds the bean. UnionpayResponsePayData.checkSign reads
     * the static value, so it needs injection to have happened first.
     */
    @Value("${unionpay.security.dir}")
    void setSecurityDir(String dir) {
        securityDir = dir;
    }

    @Override
    public IResponsePayData getResponsePayData(Object response, Map<String, Object> ext) {
        // A ClassCastException is thrown unless the caller passes a UnionpayResponsePayData. The
        // ext map is not used.
        return (UnionpayResponsePayData) response;
    }

    @Override
    public IResponseBackData getResponseBackData() {
        return new UnionpayResponseBackData();
    }

    @Override
    public IResponseToMerchantData getResponseToMerchantData() {
        return null;
    }

    @Override
    public ISyncResponsPayData getSyncResponsePayData(Object response) {
        // A ClassCastException is thrown unless the response is a UnionpaySyncResponsePayData. The
        // data is logged before it is returned.
        ISyncResponsPayData responsPayData = (UnionpaySyncResponsePayData) response;

        logger.info("getSyncResponsePayData unionpay responsPayData data[{}]", responsPayData.toString());

        return responsPayData;
    }
}
