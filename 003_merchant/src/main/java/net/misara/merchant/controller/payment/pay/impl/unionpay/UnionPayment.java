/*
 * Spring service that builds signed UnionPay request data for an order. getRequestPayData takes
 * the cached order, looks up its wallet and the cached company configuration, fills a
 * UnionPayRequestData, and signs it last. The configuration directory is injected into a static
 * field so that UnionPayRequestData can build its properties path without a reference to this
 * bean. Both getCompanyInfo variants use the same wallet-based lookup as getRequestPayData.
 */
package net.misara.merchant.controller.payment.pay.impl.unionpay;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.pay.IUnionPayment;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.repository.OrgWalletMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("unionPayment")
public class UnionPayment implements IPayment, IUnionPayment {

    /** The directory of the security.nzd/aud.properties files that name the signing key and certificate. */
    static String securityDir;

    /**
     * Spring calls this on the bean and writes the static field, so securityDir stays null until
     * the service has been initialised.
     */
    @Value("${unionpay.security.dir}")
    void setSecurityDir(String dir) {
        securityDir = dir;
    }

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    private static final Logger logger = LoggerFactory.getLogger(UnionPayment.class);

    @Override
    public void queryPaymentOrder(TransactionOrderRedis transactionOrderRedis) {

    }

    @Override
    public boolean checkParam() {
        return false;
    }

    @Override
    public boolean checkPermission() {
        return false;
    }

    @Override
    public boolean checkBank() {
        return false;
    }

    @Override
    public boolean doPayment() {
        return false;
    }

    @Override
    public IRequestPayData getRequestPayData(TransactionOrderRedis transactionOrderRedis, RequestGatewayData requestGatewayData) {
        // Calls toString on both arguments, so a null order or request data throws here.
        logger.info("request parameters transactionOrderRedis : [{}], request parameters : [{}]", transactionOrderRedis.toString(), requestGatewayData.toString());
        UnionPayRequestData unionPayRequestData = new UnionPayRequestData();

        // The assert is checked only when the JVM runs with assertions enabled.
        CurrencyType currencyType = CurrencyType.getEnum(transactionOrderRedis.getCurrency());
        assert currencyType != null;
        // The wallet's currencyAdditional picks among the company-info variants configured for the
        // same payment type and currency.
        OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(transactionOrderRedis.getAccountId());
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.UNIONPAY, currencyType, orgWallet.getCurrencyAdditional());
        // Without a configuration for this currency, no request is built and null is returned to
        // the caller.
        if (paymentCompanyInfo == null) {
            logger.error("don't support UNIONPAY in " + currencyType.getDescEng());
            return null;
        }

        // The mch_id, pageUrl and bgUrl entries must all exist in the cached attribute map, or
        // toString throws.
        unionPayRequestData.setMerId(paymentCompanyInfo.getAttributeMap().get("mch_id").toString());
        unionPayRequestData.setMerOrderNo(transactionOrderRedis.getOrderId());
        // One timestamp is split at the space, so the date and the time always come from the same
        // instant.
        String now = UTCTime.getUTCTime("UTC", "yyyyMMdd HHmmss");
        unionPayRequestData.setTranDate(now.split(" ")[0]);                        // 交易日期 yyyyMMdd
        unionPayRequestData.setTranTime(now.split(" ")[1]);                  // 交易时间 HHmmss
        // longValue drops any fractional part, so an amount of 1050.9 is sent as "1050".
        unionPayRequestData.setOrderAmt(String.valueOf(transactionOrderRedis.getAmount().longValue()));
        // generateSign reads this value back through CurrencyType.getEnum to choose the nzd or aud
        // properties file.
        unionPayRequestData.setCurryNo(currencyType.getDescEng());

        unionPayRequestData.setMerPageUrl(paymentCompanyInfo.getAttributeMap().get("pageUrl").toString());
        unionPayRequestData.setMerBgUrl(paymentCompanyInfo.getAttributeMap().get("bgUrl").toString());

        // Signing must come after every other setter, because the signature covers the field
        // values at call time. If signing fails, Signature is stored as null.
        unionPayRequestData.setSignature(unionPayRequestData.generateSign(null,null,orgWallet.getCurrencyAdditional()));
        return unionPayRequestData;
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String primaryCurrency) {
        return null;
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String returnUrl, String primaryCurrency) {
        return null;
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId) {
        // The same lookup as in getRequestPayData, taking the account id directly instead of from
        // an order.
        OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.UNIONPAY, currencyType, orgWallet.getCurrencyAdditional());
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId, GatewaySubType gatewaySubType) {
        // Adds the gateway subtype to the lookup key, selecting a narrower configuration than the
        // three-argument form.
        OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.UNIONPAY, currencyType, gatewaySubType, orgWallet.getCurrencyAdditional());
    }

}
