/*
 * Starts a hosted payment from a nonce. It reads the order cached under that nonce and picks the
 * payment implementation for its gateway. It then builds a TransactionOrder to persist from the
 * cached copy, converting cent amounts to units, and runs margin calculation on both copies. Next
 * it resolves the payment company config for the currency and saves the order. Only then does it
 * call the gateway's createOrder and return the QR data, signed with the merchant's key. Every
 * lookup that can end the request early runs before addOrder, and every outcome is returned with
 * HTTP 200 and a ResCode.
 */
package net.misara.merchant.controller.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.TransactionUtils;
import net.misara.merchant.common.encrypt.ApiKeyEncryptDecrypt;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.PaymentFactory;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.controller.payment.schema.ResponseUnifiedOrderData;
import net.misara.merchant.controller.payment.schema.UnifiedOrderData;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.service.FxRateService;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IEmailModule;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.PricingService;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v2/merchanthosted")
public class MerchantHostedPaymentController {



    @Autowired
    private PaymentFactory paymentFactory;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private IEmailModule emailModule;

    @Autowired
    private IAccountModule accountModule;

    @Autowired
    private TransactionNosql transactionNosql;

    @Autowired
    private MarginFactory marginFactory;

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private PricingService pricingService;

    @Autowired
    private ApiKeyEncryptDecrypt apiKeyEncryptDecrypt;

    @Autowired
    private FxRateService fxRateService;

    @Autowired
    private Des3Utils des3Utils;


    @Value("${payment.wechat.frontend.url}")
    private String wechatFrontendURL;

    @Value("${payment.frontend.url}")
    private String frontendURL;

    /**
     * Shared by all requests; the JDK Base64 decoder is stateless and may be used concurrently.
     */
    private final Base64.Decoder decoder = Base64.getDecoder();

    private final Logger logger = LoggerFactory.getLogger(getClass());



    /**
     * GET /v2/merchanthosted/gatewaydata/{nonce}. Only the nonce is filled in before delegating,
     * so other request-data fields start empty, and a WeChat code can only come from the cached
     * order.
     */
    @RequestMapping(value = "/gatewaydata/{nonce}", method = RequestMethod.GET)
    public ResponseEntity<?> gatewaydata(HttpServletRequest request,
                                         @PathVariable("nonce") String nonce) {
        RequestGatewayData param = new RequestGatewayData();
        param.setNonce(nonce);
        return gatewaydata(request, param);
    }

    public ResponseEntity<?> gatewaydata(HttpServletRequest httpRequest, @RequestBody RequestGatewayData params) {

        logger.info("gatewaydate request parameters : [{}]", params.toString());


        ResponseUnifiedOrderData responseUnifiedOrderData = new ResponseUnifiedOrderData();

        try {

            String nonceID = params.getNonce();
            // isBlank rejects null, empty and whitespace-only nonces before any cache lookup.
            if (StringUtils.isBlank(nonceID)) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "nonceID is null", ""));
                responseUnifiedOrderData.setCode(ResCode.ORDER_PARAM_ERROR);
                return new ResponseEntity<>(responseUnifiedOrderData, HttpStatus.OK);
            }


            // A nonce with no cached order ends the request with ORDER_NOT_EXIST, and nothing is
            // written.
            TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(nonceID);
            if (transactionOrder == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "transactionOrder is null", " nonceID is : " + nonceID));
                responseUnifiedOrderData.setCode(ResCode.ORDER_NOT_EXIST);
                return new ResponseEntity<>(responseUnifiedOrderData, HttpStatus.OK);
            }


            IPayment payment = paymentFactory.getPaymentWay(transactionOrder.getGateway());
            if (payment == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payment is null", " gateway is : " + transactionOrder.getGateway()));
                responseUnifiedOrderData.setCode(ResCode.GATEWAY_NOT_EXIST);
                return new ResponseEntity<>(responseUnifiedOrderData, HttpStatus.OK);
            }

            // Set on the cached copy before the copy below, so the persisted row is created with
            // status pending.
            transactionOrder.setStatus(TransactionStatus.pending);

            TransactionOrder transactionOrderMysql = new TransactionOrder();
            transactionOrderMysql.setOrderId(transactionOrder.getOrderId());
            transactionOrderMysql.setNonce(transactionOrder.getNonce());
            transactionOrderMysql.setCreateDate(transactionOrder.getCreateDate());
            transactionOrderMysql.setPaymentMethod(transactionOrder.getPaymentMethod());
            transactionOrderMysql.setProductType(transactionOrder.getProductType());
            transactionOrderMysql.setCurrency(transactionOrder.getCurrency());
            transactionOrderMysql.setPayCurrency(transactionOrder.getPayCurrency());
            transactionOrderMysql.setPayerId(transactionOrder.getPayerId());
            transactionOrderMysql.setPayOrgId(transactionOrder.getPayOrgId());
            transactionOrderMysql.setPayAccountId(transactionOrder.getPayAccountId());
            transactionOrderMysql.setPayerName(transactionOrder.getPayerName());
            transactionOrderMysql.setOrganisationId(transactionOrder.getOrganisationId());
            transactionOrderMysql.setUserId(transactionOrder.getUserId());
            transactionOrderMysql.setStatus(transactionOrder.getStatus());
            transactionOrderMysql.setGateway(transactionOrder.getGateway());
            transactionOrderMysql.setCustomerOrderId(transactionOrder.getCustomerOrderId());
            transactionOrderMysql.setIp(transactionOrder.getIp());
            transactionOrderMysql.setProductName(transactionOrder.getProductName());
            transactionOrderMysql.setReturnUrl(transactionOrder.getReturnUrl());
            transactionOrderMysql.setCallbackUrl(transactionOrder.getCallbackUrl());
            transactionOrderMysql.setPresentQr(transactionOrder.getPresentQr());
            // The persisted account code is taken from the cached order's account id, the same id
            // used below for the wallet and company lookups.
            transactionOrderMysql.setAccountCode(transactionOrder.getAccountId());
            transactionOrderMysql.setType(transactionOrder.getType());
            transactionOrderMysql.setInApp(transactionOrder.getInApp());
            // The cached hosted type is parsed as an integer; a non-numeric value throws here and
            // ends in the FAIL branch of the catch.
            transactionOrderMysql.setHostType(Integer.valueOf(transactionOrder.getHostedType()));
            transactionOrderMysql.setGoodsDetail(transactionOrder.getGoodsDetail());
            //amount support two digit decimal
            transactionOrderMysql.setAmount(transactionOrder.getAmount().divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP));
            // The CNY amount is persisted only when isShifoushicnm is true. It is converted from
            // cents like the amount above, so "7200" becomes 72.00000.
            if (transactionOrder.isShifoushicnm()) {
                transactionOrderMysql.setAmountCNY(new BigDecimal(transactionOrder.getAmountCNY()).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP));
            }
            // The wallet's currency, not the order's, picks the CurrencyType for margin
            // calculation. Wallet and organisation names go onto the cached copy for the response.
            OrgWallet orgWallet = organisationModule.getWalletByCode(transactionOrder.getAccountId());
            transactionOrder.setWalletName(orgWallet.getAccountName());
            transactionOrder.setOrgName(organisationModule.getOrgNameById(transactionOrder.getOrganisationId()));
            // The margin module depends on the payment method. It runs on both copies so both
            // carry the derived amount fields, each in its own unit: units on the persisted copy,
            // cents on the cached one.
            IMarginModule marginModule = marginFactory.getMarginModule(transactionOrder.getPaymentMethod());
            marginModule.calcAmtFields(transactionOrderMysql, CurrencyType.getEnum(orgWallet.getCurrency().intValue()));
            marginModule.calcAmtFields(transactionOrder, CurrencyType.getEnum(orgWallet.getCurrency().intValue()));

            // A WeChat code stored with the cached order overrides whatever the request carried
            // before gateway data is built.
            if (transactionOrder.getWechatCode() != null) {
                params.setWechatCode(transactionOrder.getWechatCode());
            }

            // Gateway-specific request data. A null result is reported as ORDER_NOT_EXIST with the
            // order id as detail.
            IRequestPayData requestPayData = payment.getRequestPayData(transactionOrder, params);
            if (requestPayData == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "requestPayData is null", " transactionOrder is : " + transactionOrder));
                responseUnifiedOrderData.setCode(ResCode.ORDER_NOT_EXIST, transactionOrder.getOrderId());
                return new ResponseEntity<>(responseUnifiedOrderData, HttpStatus.OK);
            }
            // The order currency must map to a known CurrencyType; otherwise CURRENCY_NOT_EXIST is
            // returned with the raw currency.
            CurrencyType currencyType = CurrencyType.getEnum(transactionOrder.getCurrency());
            if (currencyType == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "currencyType is null", " currency is : " + transactionOrder.getCurrency()));
                responseUnifiedOrderData.setCode(ResCode.CURRENCY_NOT_EXIST, transactionOrder.getCurrency());
                return new ResponseEntity<>(responseUnifiedOrderData, HttpStatus.OK);
            }


            PaymentCompanyInfo payCompanyInfo = null;

            // Alipay is matched case-insensitively and needs a subtype. OFFLINE applies only when
            // a type is set and TransactionUtils classes the order as offline; every other Alipay
            // order is ONLINE. Other methods use the lookup without a subtype.
            if (transactionOrder.getPaymentMethod() != null && transactionOrder.getPaymentMethod().equalsIgnoreCase("alipay")) {
                //支付宝线上线下
                if (transactionOrder.getType() != null && TransactionUtils.isOfflineTxn(transactionOrder)) {
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.OFFLINE);
                } else {
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.ONLINE);
                }
            } else {
                payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId());
            }
            if (payCompanyInfo == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payCompanyInfo is null", " currencyType is : " + currencyType));
                responseUnifiedOrderData.setCode(ResCode.PAY_COMPANY_NOT_EXIST, transactionOrder.getCurrency());
                return new ResponseEntity<>(responseUnifiedOrderData, HttpStatus.OK);
            }



            // The row is written only after gateway, pay data, currency and company config have
            // all resolved; a false result from addOrder returns FAIL.
            if (false == transactionOrderModule.addOrder(transactionOrderMysql)) {
                logger.error(LogBuilder.buildLogInfo("gatewaydata", "PaymentController", "insert into transaction order error", "it should return 1, means insert one item"));
                responseUnifiedOrderData.setCode(ResCode.FAIL);
                return new ResponseEntity<>(responseUnifiedOrderData, HttpStatus.OK);
            }
            //TODO 需要帮商家处理 ， 支付宝现金充值 amount 单位 以分处理
            if (transactionOrder.getType() != null && TransactionTypeEnum.SpotPay.getDesc().equalsIgnoreCase(transactionOrder.getType())) {
                // For SpotPay orders the cached amount is replaced by the persisted amount times
                // 100, putting it back in cents (10.50000 becomes 1050.00000) before createOrder
                // and the response read it.
                transactionOrder.setAmount(transactionOrderMysql.getAmount().multiply(new BigDecimal(100)));
            }

            logger.info("paydate : [{}]", transactionOrder.toString());


            // The company config must hold a "gatewayurl" attribute; if it is missing, the
            // exception is caught below and the result is FAIL.
            String gatewayUrl = payCompanyInfo.getAttributeMap().get("gatewayurl").toString();

            IUnifiedOrderResponse response = payment.createOrder(requestPayData, gatewayUrl, transactionOrder.getCurrency());

            // Any nonzero gateway error code gives FAIL with no data, after the order row has
            // already been saved.
            if (response.getErrorCode() != 0) {
                responseUnifiedOrderData.setCode(ResCode.FAIL);
            } else {
                responseUnifiedOrderData.setCode(ResCode.SUCCESS);
                UnifiedOrderData unifiedOrderData = new UnifiedOrderData();
                unifiedOrderData.setOrder_id(transactionOrder.getOrderId());
                unifiedOrderData.setNonce(transactionOrder.getNonce());
                unifiedOrderData.setPayment_method(transactionOrder.getPaymentMethod());
                // Cached cent amounts are shown in units at two decimals: 1050 becomes 10.50000,
                // then 10.50. The CNY amount is converted the same way from its stored form.
                unifiedOrderData.setAmount(transactionOrder.getAmount().divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, RoundingMode.HALF_UP));
                unifiedOrderData.setAmount_cny(new BigDecimal(transactionOrder.getAmountCNY()).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, RoundingMode.HALF_UP));

                unifiedOrderData.setCurrency(transactionOrder.getCurrency());
                unifiedOrderData.setProduct_name(transactionOrder.getProductName());
                unifiedOrderData.setOrganisation_id(transactionOrder.getOrganisationId());
                unifiedOrderData.setOrganisation_name(transactionOrder.getOrgName());
                unifiedOrderData.setUser_id(transactionOrder.getUserId());
                unifiedOrderData.setUser_name(organisationModule.getOrgUserByCode(transactionOrder.getUserId()).getName());
                unifiedOrderData.setWallet_id(transactionOrder.getAccountId());
                unifiedOrderData.setWallet_name(transactionOrder.getWalletName());
                unifiedOrderData.setQr_code(response.getQrCode());
                unifiedOrderData.setQr_code_url(response.getQrCodeUrl());
                unifiedOrderData.setCurrency_rate(transactionOrder.getCurrentRate());
                unifiedOrderData.setMerchant_reference(transactionOrder.getCustomerOrderId());
                // The signature is computed over the fields set above, so any field added to
                // UnifiedOrderData must be set before this line to be covered by it.
                String merKey = getMerchantAPIKey(transactionOrder.getUserId());
                unifiedOrderData.setSignature(MisaraSign.sign(unifiedOrderData.fieldsToMap(), merKey));
                responseUnifiedOrderData.setData(unifiedOrderData);
            }
        } catch (Exception e) {
            // Any exception in the steps above is logged, and the response becomes FAIL with no
            // data, still at HTTP 200.
            logger.error(LogBuilder.buildLogInfo("gatewaydata", "PaymentController", "throw exception", e.toString()));
            e.printStackTrace();
            responseUnifiedOrderData.setCode(ResCode.FAIL);
        }

        return new ResponseEntity<>(responseUnifiedOrderData, HttpStatus.OK);
    }



    /**
     * Like the key lookup in CheckResController, but it also returns null for a user who is not
     * activated or is disabled. Decryption and salt removal only happen for an active, enabled
     * merchant.
     */
    private String getMerchantAPIKey(String userCode) {
        OrgUser merchant = userDataModule.getOrgUser(userCode);
        if (merchant == null) {
            logger.error(LogBuilder.buildLogInfo("getMerchantAPIKey", "AuthController",
                    "get org user error", "usercode is : " + userCode));
            return null;
        }

        if (!merchant.isActivate() || merchant.isDisabled()) {
            return null;
        }


        byte[] originByte = des3Utils.decryptMode(decoder.decode(merchant.getSecretKey()));
        String originStr = new String(originByte);
        return ShuffleKey.delSalt(originStr, merchant.getSalt());

    }


}
