/*
 * Alipay's notifier. It hands back Alipay's asynchronous and synchronous callback objects as pay
 * data by casting them, and it returns a new reply object on each call. It also holds the path of
 * the public-key file that AliPayResponsePayData reads when it verifies RSA signatures. The path
 * is static and is set by Spring from configuration, so RSA verification only finds the file once
 * this bean has been created.
 */
package net.misara.merchant.controller.payment.notify.impl.alipay;

import java.util.Base64;
import java.util.Map;

import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AliPayNotify implements INotify {

    @Autowired
    ITransactionOrderModule transactionOrderModule;
    @Autowired
    private Des3Utils des3Utils;
    @Autowired
    IUserDataModule userDataModule;

    private final Base64.Decoder decoder = Base64.getDecoder();
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /** The file of Alipay's public key that verifies RSA-signed notifications. */
    static String publicKeyPath;

    /**
     * Spring calls this instance setter, but the value goes into a static field. That lets
     * AliPayResponsePayData, which is not a bean, read the path.
     */
    @Value("${alipay.public.key.path}")
    void setPublicKeyPath(String path) {
        publicKeyPath = path;
    }


    @Override
    public IResponsePayData getResponsePayData(Object response, Map<String, Object> extParams) {
        // The response must already be an AliPayResponsePayData. Any other type throws
        // ClassCastException.
        AliPayResponsePayData requestData = (AliPayResponsePayData) response;
        return requestData;
    }

    @Override
    public IResponseBackData getResponseBackData() {
        // A fresh reply object is created on each call. It carries no request state.
        IResponseBackData responseBackData = new AliPayResponseBackData();
        return responseBackData;
    }

    @Override
    public IResponseToMerchantData getResponseToMerchantData() {
        return null;
    }


    @Override
    public ISyncResponsPayData getSyncResponsePayData(Object response) {
        // The same cast rule holds here. The object's own toString produces the logged text.
        ISyncResponsPayData responsPayData = (AliPaySyncResponsePayData) response;
        logger.info("getSyncResponsePayData alipay responsPayData data[{}]", responsPayData.toString());
        return responsPayData;
    }

}
