/*
 * Turns a cached transaction, looked up by its nonce, into a stored database order plus an order
 * at the payment gateway, for a mini-app payment. gatewaydata reads the order from the NoSQL store
 * and picks the payment implementation by gateway. It copies the order into a database record,
 * converting amounts from minor units, and runs margin calculation on both copies before resolving
 * the gateway's company configuration. Only after the row is inserted does it call the gateway's
 * createOrder; on success it builds a summary signed with the merchant secret key that
 * getMerchantAPIKey decrypts. Every outcome, exceptions included, comes back as HTTP 200 with a
 * result code in the body.
 */
package net.misara.merchant.service;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Base64;

import lombok.Data;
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
import net.misara.merchant.controller.miniapp.responsebody.CResponseMiniPay;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.PaymentFactory;
import net.misara.merchant.controller.payment.pay.impl.wechat.WechatUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.controller.payment.schema.UnifiedOrderData;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Data
@Service
public class MiniAppService {

    @Value("${wechat.miniapp.api.pay}")
    private String openIDUrl;

    @Value("${misara.self.confirmation.url}")
    private String selfConfirmationUrl;

    @Value("${payment.wechat.apporder.url}")
    private String wechatAppOrderUrl;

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
     * Shared decoder for the Base64 secret keys read in getMerchantAPIKey; Base64.Decoder
     * instances are thread-safe, so one per service is enough.
     */
    private final Base64.Decoder decoder = Base64.getDecoder();

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Wraps a bare nonce in a RequestGatewayData so callers without a request body take the same
     * path as the full overload.
     */
    public ResponseEntity<?> gatewaydata(String nonce) {

        RequestGatewayData param = new RequestGatewayData();
        param.setNonce(nonce);

        return this.gatewaydata(param);
    }

    /**
     * Hex-encodes the MD5 digest of the input's bytes in the platform default charset, giving 32
     * lowercase hex characters; any exception yields an empty string rather than propagating.
     */
    public String getMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            return Hex.encodeHexString(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each early return below happens before addOrder, so a failed check leaves no database row
     * and never reaches the gateway.
     */
    public ResponseEntity<?> gatewaydata(RequestGatewayData params) {
        logger.info("gatewaydate request parameters : [{}]", params.toString());
        CResponseMiniPay responseMiniPay = new CResponseMiniPay();
        try {
            String nonceID = params.getNonce();
            // Blank covers null, empty and whitespace-only nonces, all answered with
            // ORDER_PARAM_ERROR.
            if (StringUtils.isBlank(nonceID)) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "nonceID is null", ""));
                responseMiniPay.setCode(ResCode.ORDER_PARAM_ERROR);
                return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
            }

            // A null result means no cached order for this nonce, for example because it was never
            // created or is no longer held.
            TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(nonceID);
            if (transactionOrder == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "transactionOrder is null", " nonceID is : " + nonceID));
                responseMiniPay.setCode(ResCode.ORDER_NOT_EXIST);
                return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
            }

            // The gateway stored on the cached order selects the IPayment implementation; an
            // unknown gateway yields GATEWAY_NOT_EXIST.
            IPayment payment = paymentFactory.getPaymentWay(transactionOrder.getGateway());
            if (payment == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payment is null", " gateway is : " + transactionOrder.getGateway()));
                responseMiniPay.setCode(ResCode.GATEWAY_NOT_EXIST);
                return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
            }

            // Status is set on the cached object before the copy below, so the inserted row also
            // starts as pending.
            transactionOrder.setStatus(TransactionStatus.pending);

            // write transaction order to mysql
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
            transactionOrderMysql.setAccountCode(transactionOrder.getAccountId());
            transactionOrderMysql.setType(transactionOrder.getType());
            transactionOrderMysql.setInApp(transactionOrder.getInApp());
            // Integer.valueOf throws on a null or non-numeric hosted type; the outer catch then
            // turns that into FAIL.
            transactionOrderMysql.setHostType(Integer.valueOf(transactionOrder.getHostedType()));
            transactionOrderMysql.setGoodsDetail(transactionOrder.getGoodsDetail());
            // Cached amounts are in minor units, so dividing by 100 at scale 5 gives the stored
            // value, e.g. 12345 becomes 123.45000.
            transactionOrderMysql.setAmount(transactionOrder.getAmount()
                    .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP));
            // The CNY amount is copied only when this flag is set; the signed summary later reads
            // getAmountCNY regardless.
            if (transactionOrder.isShifoushicnm()) {
                transactionOrderMysql.setAmountCNY(new BigDecimal(transactionOrder.getAmountCNY())
                        .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP));
            }

            // get wallet name
            OrgWallet orgWallet = organisationModule.getWalletByCode(transactionOrder.getAccountId());
            // The org and wallet names set here are reused in the signed summary; a null wallet
            // throws at the next dereference and ends in FAIL.
            transactionOrder.setOrgName(organisationModule.getOrgNameById(transactionOrder.getOrganisationId()));
            //set wallet name
            transactionOrder.setWalletName(orgWallet.getAccountName());
            // 计算例如 阿里 微信 手续费
            IMarginModule marginModule = this.marginFactory.getMarginModule(transactionOrder.getPaymentMethod());
            // Margin fields are computed on both the database record and the cached order, using
            // the wallet's currency rather than the order's currency.
            marginModule.calcAmtFields(transactionOrderMysql, CurrencyType.getEnum(orgWallet.getCurrency().intValue()));
            marginModule.calcAmtFields(transactionOrder, CurrencyType.getEnum(orgWallet.getCurrency().intValue()));

            // A WeChat code kept on the cached order replaces whatever the request carried before
            // the gateway request data is built.
            if (transactionOrder.getWechatCode() != null) {
                params.setWechatCode(transactionOrder.getWechatCode());
            }

            // A null here is reported as ORDER_NOT_EXIST together with the order id.
            IRequestPayData requestPayData = payment.getRequestPayData(transactionOrder, params);
            if (requestPayData == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "requestPayData is null", " transactionOrder is : " + transactionOrder));
                responseMiniPay.setCode(ResCode.ORDER_NOT_EXIST, transactionOrder.getOrderId());
                return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
            }


            // The order's currency must map to a CurrencyType because it selects the company
            // configuration below.
            CurrencyType currencyType = CurrencyType.getEnum(transactionOrder.getCurrency());
            if (currencyType == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "currencyType is null",
                        " currency is : " + transactionOrder.getCurrency()));
                responseMiniPay.setCode(ResCode.CURRENCY_NOT_EXIST, transactionOrder.getCurrency());
                return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
            }

            PaymentCompanyInfo payCompanyInfo = null;
            // For alipay, offline transactions use the OFFLINE configuration and all others
            // ONLINE; a null type is always treated as online, and other methods use the overload
            // without a subtype.
            if (transactionOrder.getPaymentMethod() != null
                    && transactionOrder.getPaymentMethod().equalsIgnoreCase("alipay")) {
                if (transactionOrder.getType() != null && TransactionUtils.isOfflineTxn(transactionOrder)) {
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.OFFLINE);
                } else {
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.ONLINE);
                }
            } else {
                payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId());
            }
            // Without company info there is no gateway URL to call, so the order is rejected
            // before anything is written.
            if (payCompanyInfo == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payCompanyInfo is null", " currencyType is : " + currencyType));
                responseMiniPay.setCode(ResCode.PAY_COMPANY_NOT_EXIST, transactionOrder.getCurrency());
                return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
            }


            // A false result from addOrder ends the request with FAIL and no gateway call.
            if (false == transactionOrderModule.addOrder(transactionOrderMysql)) {
                logger.error(LogBuilder.buildLogInfo("gatewaydata", "PaymentController", "insert into transaction order error", "it should return 1, means insert one item"));
                // This return reports FAIL to the caller.
                responseMiniPay.setCode(ResCode.FAIL);
                return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
            }

            // For SpotPay the cached amount is rebuilt from the database amount times 100, e.g.
            // 123.45000 back to 12345.00000, so the gateway order and summary use the minor-unit
            // value derived from the stored record.
            if (transactionOrder.getType() != null && TransactionTypeEnum.SpotPay.getDesc()
                    .equalsIgnoreCase(transactionOrder.getType())) {
                transactionOrder.setAmount(transactionOrderMysql.getAmount().multiply(new BigDecimal(100)));
            }
            logger.info("paydate : [{}]", transactionOrder.toString());

            // The configuration must hold a gatewayurl attribute; if it is absent, toString throws
            // and the request ends in FAIL.
            String gatewayUrl = payCompanyInfo.getAttributeMap().get("gatewayurl").toString();
            IUnifiedOrderResponse response = payment.createOrder(requestPayData, gatewayUrl, transactionOrder.getCurrency());

            // Any non-zero error code marks the request FAIL but still returns the gateway
            // response so the caller can see its details.
            if (response.getErrorCode() != 0) {
                responseMiniPay.setCode(ResCode.FAIL);
                // The response object is cast to the WeChat type; any other type throws
                // ClassCastException and falls through to the generic FAIL.
                responseMiniPay.setGatewaydata((WechatUnifiedOrderResponse)response.getResponse());
            } else {
                // sign paydate
                UnifiedOrderData unifiedOrderData = new UnifiedOrderData();
                unifiedOrderData.setOrder_id(transactionOrder.getOrderId());
                unifiedOrderData.setNonce(transactionOrder.getNonce());
                unifiedOrderData.setPayment_method(transactionOrder.getPaymentMethod());
                // Minor units become major units rounded half-up to two decimals, e.g. 12345
                // becomes 123.45.
                unifiedOrderData.setAmount(transactionOrder.getAmount()
                        .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                        .setScale(2, BigDecimal.ROUND_HALF_UP));
                // Built from getAmountCNY even when the CNY flag above was false, so that value
                // must still parse as a number here.
                unifiedOrderData.setAmount_cny(new BigDecimal(transactionOrder.getAmountCNY())
                        .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                        .setScale(2, BigDecimal.ROUND_HALF_UP));
                unifiedOrderData.setCurrency(transactionOrder.getCurrency());
                unifiedOrderData.setProduct_name(transactionOrder.getProductName());
                unifiedOrderData.setOrganisation_id(transactionOrder.getOrganisationId());
                unifiedOrderData.setOrganisation_name(transactionOrder.getOrgName());
                unifiedOrderData.setUser_id(transactionOrder.getUserId());
                // The merchant user is looked up by the order's user id; a null result throws here
                // and the outer catch reports FAIL.
                unifiedOrderData.setUser_name(organisationModule.getOrgUserByCode(transactionOrder.getUserId()).getName());
                unifiedOrderData.setWallet_id(transactionOrder.getAccountId());
                unifiedOrderData.setWallet_name(transactionOrder.getWalletName());
                unifiedOrderData.setQr_code(response.getQrCode());
                unifiedOrderData.setQr_code_url(response.getQrCodeUrl());
                unifiedOrderData.setCurrency_rate(transactionOrder.getCurrentRate());
                unifiedOrderData.setMerchant_reference(transactionOrder.getCustomerOrderId());

                // The signature covers every field returned by fieldsToMap, so each field must be
                // set before this call.
                String merKey = this.getMerchantAPIKey(transactionOrder.getUserId());
                unifiedOrderData.setSignature(MisaraSign.sign(unifiedOrderData.fieldsToMap(), merKey));
                responseMiniPay.setCode(ResCode.SUCCESS);
                responseMiniPay.setGatewaydata((WechatUnifiedOrderResponse)response.getResponse());
                responseMiniPay.setPaydata(unifiedOrderData);
            }
            return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
        }catch (Exception e) {
            // Exceptions from any step above end here, log the message and fall through to the
            // FAIL response below.
            logger.error(LogBuilder.buildLogInfo("gatewaydata", "PaymentController", "throw exception", e.toString()));
            e.printStackTrace();
        }
        // Reached only after an exception, because every other path returns inside the try.
        responseMiniPay.setCode(ResCode.FAIL);
        return new ResponseEntity<>(responseMiniPay, HttpStatus.OK);
    }

    /**
     * Returns the merchant's plain secret key, or null when the user is missing, not activated or
     * disabled.
     */
    private String getMerchantAPIKey(String userCode) {
        // get merchant sk_live key
        OrgUser merchant = userDataModule.getOrgUser(userCode);
        if (merchant == null) {
            logger.error(LogBuilder.buildLogInfo("getMerchantAPIKey", "AuthController", "get org user error", "usercode is : " + userCode));
            return null;
        }
        // Inactive or disabled merchants get no key, and the null is passed on to the signing
        // call.
        if (!merchant.isActivate() || merchant.isDisabled()) {
            return null;
        }

        // DES3-decrypt the stored secret key, then strip its salt
        byte[] originByte = this.des3Utils.decryptMode(decoder.decode(merchant.getSecretKey()));
        String originStr = new String(originByte);
        return ShuffleKey.delSalt(originStr, merchant.getSalt());
    }

    /**
     * Prints the MD5 hex of a fixed string; the instance is built directly, so no Spring fields
     * are injected and only getMD5 can be called on it.
     */
    public static void main(String[] args) {
        MiniAppService service = new MiniAppService();
        System.out.print(service.getMD5("121212"));
    }
}
