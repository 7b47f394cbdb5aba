/*
 * Passes on Payease notification objects that the caller has already built: the pay and sync
 * methods only cast the incoming object, log it and return it. Replies come from a new
 * PayeaseResponseBackData or ResponseToMerchantData on each call. The bean also copies the public
 * key path into a static field that PayeaseResponsePayData reads when it checks a signature, so
 * those checks depend on this bean having been created first.
 */
package net.misara.merchant.controller.payment.notify.impl.payease;

import java.util.Map;

import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.notify.impl.ResponseToMerchantData;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.repository.WalletPayeaseMapper;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IWalletTransactionModule;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PayeaseNotify implements INotify {

    private final Logger                   logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ITransactionOrderModule        transactionOrderModule;

    @Autowired
    private MarginFactory                  marginFactory;

    @Autowired
    private IWalletTransactionModule       walletTransactionModule;

    @Autowired
    private WalletPayeaseMapper            walletPayeaseMapper;

    /** The file of PayEase's public key that verifies the signatures of its notifications. */
    static String publicKeyPath;

    /**
     * Spring calls this instance setter to fill the static field; until it runs, publicKeyPath is
     * null.
     */
    @Value("${payease.public.key.path}")
    void setPublicKeyPath(String path) {
        publicKeyPath = path;
    }

    /**
     * response must already be a PayeaseResponsePayData, or the cast throws ClassCastException.
     * ext is not read.
     */
    @Override
    public IResponsePayData getResponsePayData(Object response, Map<String, Object> ext) {
        PayeaseResponsePayData requestData = (PayeaseResponsePayData) response;
        logger.info("getResponsePayData:" + requestData.toString());
        return requestData;
    }

    @Override
    public IResponseBackData getResponseBackData() {
        IResponseBackData responseBackData = new PayeaseResponseBackData();
        return responseBackData;
    }

    @Override
    public IResponseToMerchantData getResponseToMerchantData() {
        ResponseToMerchantData responseToMerchantData = new ResponseToMerchantData();
        return responseToMerchantData;
    }

    /**
     * Uses the same cast, log and return steps as getResponsePayData, but for the sync path, and
     * the object must be a PayeaseSyncResponsePayData.
     */
    @Override
    public ISyncResponsPayData getSyncResponsePayData(Object response) {
        ISyncResponsPayData responsPayData = (PayeaseSyncResponsePayData) response;
        // 输出日志
        logger.info("getSyncResponsePayData payease responsPayData data[{}]", responsPayData.toString());
        return responsPayData;
    }


}
