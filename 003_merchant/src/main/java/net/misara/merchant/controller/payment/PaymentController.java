/*
 * Serves the /v2 payment endpoints, which turn a pending order cached under a nonce into gateway
 * payment data or browser redirects, and which quote FX rates and margin charges. The order first
 * lives in Redis through TransactionNosql. The POST gatewaydata handler reads it and checks the
 * stored order's status through ITransactionOrderModule. It then fills in names, amounts, verify
 * status and margins, and gets request data and company info from the IPayment that PaymentFactory
 * picks for the gateway; only after that does it insert the database row. The GET nonce endpoint,
 * the first in-app endpoint and apporder all call into that handler, so changes to its response
 * codes reach them too. The rate and rateinfo endpoints each resolve a wallet and organisation,
 * choose merchant and customer currencies, and return a margin percentage from PricingService with
 * a five-decimal rate from FxRateService.
 */
package net.misara.merchant.controller.payment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.TransactionUtils;
import net.misara.merchant.common.encrypt.ApiKeyEncryptDecrypt;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.controller.payment.notify.impl.NotifyFactory;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.PaymentFactory;
import net.misara.merchant.controller.payment.pay.impl.polipay.ResponsePoliPayBody;
import net.misara.merchant.controller.payment.pay.impl.wechat.WechatPayment;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.controller.payment.schema.ResponseGateWayData;
import net.misara.merchant.controller.payment.schema.ResponseRateData;
import net.misara.merchant.controller.payment.schema.ResponseStaticQRPayData;
import net.misara.merchant.controller.payment.schema.StaticQRPayData;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgUserMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PayCompanyInfoMapper;
import net.misara.merchant.service.FxRateService;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IEmailModule;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.PricingService;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler returns HTTP 200 with a ResCode inside the body for business failures. The
 * exceptions are the 302 redirects of the in-app endpoints, the 400 for a vanished Redis entry and
 * the 401 from the margin endpoint, so callers must read the body code rather than the status.
 */
@RestController
@RequestMapping("/v2")
public class PaymentController {

    /**
     * Whitespace-separated list of wallet account codes, split with commons-lang StringUtils.split
     * and blank entries dropped. An Alipay SpotPay order whose accountId is in this list gets a
     * "directlyJump" flag in the gatewaydata response; for example "W1 W2" yields the list [W1,
     * W2].
     */
    @Value("${transaction.forced.spot}")
    private String TRANSACTION_FORCED_SPOT;

    @Autowired
    private OrgUserMapper orgUserMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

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
    private PayCompanyInfoMapper payCompanyInfoMapper;

    @Autowired
    private ApiKeyEncryptDecrypt apiKeyEncryptDecrypt;

    @Autowired
    private FxRateService fxRateService;

    @Autowired
    private InvoiceMapper invoiceMapper;

    @Autowired
    private MerchantHostedPaymentController merchantHostedPaymentController;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private NotifyFactory notifyFactory;

    /**
     * Base of the WeChat OAuth authorize URL; the in-app redirect appends appid, the encoded
     * redirect_uri, scope snsapi_base and the fragment WeChat requires.
     */
    @Value("${wechat.oauth2.code.url}")
    private String wechatCodeURL;
    /**
     * Page that WeChat sends the browser back to after OAuth; the redirect adds "?nonce=" plus the
     * nonce so the order can be found again, and the whole value is URL-encoded before it goes
     * into redirect_uri.
     */
    @Value("${payment.wechat.frontend.url}")
    private String wechatFrontendURL;

    /**
     * Frontend payment page; every non-WeChat redirect goes to this value followed by "/" and the
     * nonce.
     */
    @Value("${payment.frontend.url}")
    private String frontendURL;

    /**
     * Wallet code used by the margin endpoint whenever its target parameter is exactly "epay".
     */
    @Value("${epay.wallet_id}")
    private String epayWalletId;


    /**
     * logger for the current class
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Returns Alipay FX rates from five fixed currencies (AUD, NZD, USD, GBP, SGD) to CNY, each
     * rounded half-up to five decimals, for example 4.8765432 becomes 4.87654. All five are
     * fetched before any setter runs, so when one lookup throws MisaraException the response
     * carries only the failure code and no rates at all.
     */
    @RequestMapping(value = "/rate", method = RequestMethod.GET)
    public ResponseEntity<?> rateData(HttpServletRequest request) {
        ResponseRateData response = new ResponseRateData();
        try {
            // The currency pair name is built by concatenating the enum name with "CNY", for
            // example "AUDCNY"; every rate here is requested as PaymentType.ALIPAY whatever the
            // payer later uses.
            BigDecimal rateAUD = fxRateService.getFxRate(CurrencyType.AUD.toString() + "CNY", PaymentType.ALIPAY).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
            BigDecimal rateNZD = fxRateService.getFxRate(CurrencyType.NZD.toString() + "CNY", PaymentType.ALIPAY).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
            BigDecimal rateUSD = fxRateService.getFxRate(CurrencyType.USD.toString() + "CNY", PaymentType.ALIPAY).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
            BigDecimal rateGBP = fxRateService.getFxRate(CurrencyType.GBP.toString() + "CNY", PaymentType.ALIPAY).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
            BigDecimal rateSGD = fxRateService.getFxRate(CurrencyType.SGD.toString() + "CNY", PaymentType.ALIPAY).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
            response.setAUD(rateAUD.toString());
            response.setNZD(rateNZD.toString());
            response.setUSD(rateUSD.toString());
            response.setGBP(rateGBP.toString());
            response.setSGD(rateSGD.toString());
        } catch (MisaraException e) {
            // The handler still answers 200; the failure is signalled only by the ResCode in the
            // body.
            logger.error("get rate failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_RATE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * GET entry for a nonce in the path. It first resolves the order's state the same way the POST
     * handler does, answering directly when Redis has no entry or the stored order already
     * succeeded, and otherwise delegates to the POST handler with only the nonce set.
     */
    @RequestMapping(value = "/gatewaydata/{nonce}", method = RequestMethod.GET)
    public ResponseEntity<?> gatewaydata(HttpServletRequest request, @PathVariable("nonce") String nonce) {

        logger.info("gatewaydata nounce:"+nonce);
        RequestGatewayData param = new RequestGatewayData();
        param.setNonce(nonce);

        ResponseGateWayData responseGateWayBody = new ResponseGateWayData();
        // Redis holds the order while it is still payable; when the entry is gone, only the
        // database row can say what happened to it.
        TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(nonce);
        // No Redis entry means the order can no longer be paid here, so the answer is a status
        // code only: ORDER_NOT_EXIST, ORDER_STATUS_WAS_SUC or ORDER_STATUS_NOT_SUCCESS for any
        // other stored status.
        if (transactionOrder == null) {

            TransactionOrder order = transactionOrderModule.getOrderByNonce(nonce);
            if (order == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "transactionOrder is null", " nonceID is : " + nonce));
                responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST);
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }

            if (order.getStatus() == TransactionStatus.success) {
                responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
            } else {
                responseGateWayBody.setCode(ResCode.ORDER_STATUS_NOT_SUCCESS);
            }
            logger.info(responseGateWayBody.toString());
            return new ResponseEntity(responseGateWayBody, HttpStatus.OK);

        } else {
            // With the Redis entry present, a database row that is already successful stops a
            // second payment attempt; a missing row or any other status falls through to build
            // gateway data.
            TransactionOrder order = transactionOrderModule.getOrderByNonce(nonce);
            if (order != null) {
                if (order.getStatus() == TransactionStatus.success) {
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
                    logger.info(responseGateWayBody.toString());
                    return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
                }
            }

        }


        // The POST handler repeats the Redis and database lookups itself, so both are read twice
        // on this path; user agent and payee name come only from the request passed along.
        return gatewaydata(request,param);
    }

    /**
     * Handles the return from WeChat OAuth with the nonce and the authorization code. It exchanges
     * the code for the payer's openId, writes the openId back into the Redis order and then builds
     * gateway data, but the normal outcome is a 302 to the frontend page with no body, so the
     * built response object does not reach the caller on that path.
     */
    @RequestMapping(value = "/gatewaydata_inapp", method = RequestMethod.GET)
    public ResponseEntity<?> gatewaydataInapp(HttpServletRequest request,
                                              @RequestParam(value = "nonce", required = true) String nonce,
                                              @RequestParam(value = "code", required = true) String code) {

        ResponseGateWayData responseGateWayBody = new ResponseGateWayData();
        logger.info("gatewaydata_inapp parameters: nonce:[{}], code:[{}]", nonce, code);
        // Redirect target for both the missing-order case and the normal path.
        String url = frontendURL + "/" + nonce;
        HttpHeaders responseHeaders = new HttpHeaders();
        try {
            // get transaction order from redis
            TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(nonce);
            // A missing Redis entry still redirects to the frontend instead of returning an error
            // body, leaving the page to report the order state.
            if (transactionOrder == null) {
                logger.error(LogBuilder.buildLogInfo("gatewaydata_inapp", "PaymentController", "transactionOrder is null", " nonceID and code are : " + nonce + "|" + code));
                responseHeaders.setLocation(new URI(url));
                return new ResponseEntity<Object>(null, responseHeaders, HttpStatus.FOUND);
            }

            // The cast assumes the factory returns a WechatPayment for WECHAT; a different
            // implementation would fail with ClassCastException, which the URISyntaxException
            // handler below does not catch.
            WechatPayment wechatPayment = (WechatPayment) paymentFactory.getPaymentWay(PaymentType.WECHAT);
            OrgWallet orgWallet = organisationModule.getWalletByCode(transactionOrder.getAccountId());
            // A CNY wallet is replaced by the organisation's primary currency, for example a CNY
            // wallet of an AUD organisation looks up the WeChat company info for AUD; this matches
            // how the rateinfo endpoints pick the merchant currency.
            CurrencyType currencyType = CurrencyType.getEnum(orgWallet.getCurrency());
            if (currencyType == CurrencyType.CNY) {
                Organisation organisation = organisationModule.getOrg(transactionOrder.getOrganisationId());
                currencyType = CurrencyType.getEnum(organisation.getPrimaryCurrencyId());
            }

            OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(transactionOrder.getAccountId());
            // The company info is chosen by payment type, currency and the wallet's
            // currencyAdditional, so the appid and secret used for the code exchange must match
            // the appid that built the OAuth URL, or WeChat will reject the code.
            PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.WECHAT, currencyType, wallet.getCurrencyAdditional());
            String appId = paymentCompanyInfo.getAttributeMap().get("appid").toString();
            String privateKey = paymentCompanyInfo.getAttributeMap().get("private_key").toString();
            String secretKey = paymentCompanyInfo.getAttributeMap().get("secret_key").toString();
            // The openId is fetched with the appid and secret_key from the company info;
            // getRequestPayData below reads it from the Redis order, so it must be set before that
            // call.
            String openId = wechatPayment.getWechatOpenId(code, appId, paymentCompanyInfo.getAttributeMap().get("secret_key").toString());
            transactionOrder.setOpenID(openId);
            // A failed Redis write is only logged; the request carries on with the openId held in
            // memory.
            if (false == transactionNosql.setTransactionInfo(nonce, transactionOrder)) {
                logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "insert into transaction order error", "it should return 1, means insert one item"));
            }


            // The gateway is resolved again from the stored order because it may be something
            // other than WeChat.
            IPayment payment = paymentFactory.getPaymentWay(transactionOrder.getGateway());
            if (payment == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payment is null", " gateway is : " + transactionOrder.getGateway()));
                responseGateWayBody.setCode(ResCode.GATEWAY_NOT_EXIST);
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }

            RequestGatewayData requestGatewayData = new RequestGatewayData();
            requestGatewayData.setWechatCode(code);
            requestGatewayData.setNonce(nonce);
            // UnsupportedEncodingException from building the request data makes the handler return
            // null instead of a ResponseEntity.
            IRequestPayData requestPayData = null;
            try {
                requestPayData = payment.getRequestPayData(transactionOrder, requestGatewayData);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            if (requestPayData == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "requestPayData is null", " transactionOrder is : " + transactionOrder));
                responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST, transactionOrder.getOrderId());
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }

            // The paydata and gatewaydata set here stay in this local object; the redirect below
            // sends an empty body.
            responseGateWayBody.setPaydata(transactionOrder);
            responseGateWayBody.setGatewaydata(requestPayData);

            // A bad frontend URL ends in the catch below, which logs and then returns a 302 whose
            // headers may have no Location.
            responseHeaders.setLocation(new URI(url));

        } catch (URISyntaxException e) {
            logger.error("gatewaydataInapp throw URISyntaxException exception. exception : [{}]", e.getMessage());
        }
        return new ResponseEntity<Object>(null, responseHeaders, HttpStatus.FOUND);
    }

    /**
     * First in-app hop, reached with the nonce in the path. It reads the lower-cased user-agent,
     * checks the order's state, and then either sends a WeChat in-app browser to the OAuth code
     * URL or sends any other client straight to the frontend page. If building either URL throws,
     * it falls back to the POST handler.
     */
    @RequestMapping(value = "/gatewaydata_inapp/{nonce}", method = RequestMethod.GET)
    public ResponseEntity<?> gatewaydataInapp(HttpServletRequest request, @PathVariable("nonce") String nonce) {
        logger.info("gatewaydata_inapp request nonce [{}]", nonce);
        // A missing request or missing user-agent header yields an empty string, so the browser
        // checks below never meet null.
        String userAgent = Option.of(request).flatMap(it -> Option.of(it.getHeader("user-agent"))).map(String::toLowerCase).getOrElse("");
        logger.info("userAgent : [{}]", userAgent);

        ResponseGateWayData responseGateWayBody = new ResponseGateWayData();
        TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(nonce);
        // Same status checks as the GET nonce endpoint: a missing Redis entry answers with the
        // stored status or ORDER_NOT_EXIST.
        if (transactionOrder == null) {

            TransactionOrder order = transactionOrderModule.getOrderByNonce(nonce);
            if (order == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "transactionOrder is null", " nonceID is : " + nonce));
                responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST);
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }

            if (order.getStatus() == TransactionStatus.success) {
                responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
            } else {
                responseGateWayBody.setCode(ResCode.ORDER_STATUS_NOT_SUCCESS);
            }
            logger.info(responseGateWayBody.toString());
            return new ResponseEntity(responseGateWayBody, HttpStatus.OK);

        } else {
            // A database row that already succeeded ends the flow; a pending row whose Redis entry
            // has no openId yet goes straight to the frontend page instead of the OAuth redirect.
            TransactionOrder order = transactionOrderModule.getOrderByNonce(nonce);
            if (order != null) {
                if (order.getStatus() == TransactionStatus.success) {
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
                    logger.info(responseGateWayBody.toString());
                    return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
                } else if ((order.getStatus() == TransactionStatus.pending) && StringUtils.isBlank(transactionOrder.getOpenID())) {
                    // The log text says the order is null, but this branch is reached with the
                    // order present and pending; the message is shared with the missing-order
                    // case.
                    logger.info(LogBuilder.buildLogInfo("pay", "PaymentController", "transactionOrder is null", " nonceID is : " + nonce));
                    HttpHeaders responseHeaders;
                    try {
                        responseHeaders = new HttpHeaders();
                        // Any URISyntaxException here is logged and the flow continues into the
                        // user-agent check below.
                        String url = frontendURL + "/" + nonce;
                        responseHeaders.setLocation(new URI(url));
                        return new ResponseEntity<Object>(null, responseHeaders, HttpStatus.FOUND);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        logger.error("gatewaydataInapp throw UnsupportedEncodingException exception. exception : [{}]", e.getMessage());
                    }
                }
            }
        }

        // From here the client decides the route: only the WeChat in-app browser goes through
        // OAuth, everything else lands on the frontend page.
        HttpHeaders responseHeaders;
        try {
            responseHeaders = new HttpHeaders();
            // indexOf greater than zero needs "micromessenger" somewhere after the first
            // character, and the Windows desktop WeChat client is excluded by the second test; for
            // example "mozilla/5.0 ... micromessenger/8.0" takes the OAuth branch.
            if ((userAgent.indexOf("micromessenger") > 0) && (userAgent.indexOf("windowswechat") < 0)) {

                // Redis is read again rather than reusing the object fetched above; if the entry
                // has expired in between, the client gets 400 with no body.
                TransactionOrderRedis transactionOrderRedis = this.transactionNosql.getTransactionInfo(nonce);
                if (transactionOrderRedis == null) {
                    logger.error("gatewaydata_inapp request nonce [{}] not exist", nonce);
                    return new ResponseEntity<Object>(null, responseHeaders, HttpStatus.BAD_REQUEST);
                }
                // Derives a one-character payment number from the wallet's currencyAdditional: the
                // string must be longer than WECHAT's code, and the character at index code-1 is
                // taken. For example, if that code were 2 and currencyAdditional were "130", "3"
                // would be picked; a missing wallet, blank string or too-short string gives "0".
                String paymentNo = Option.of(transactionOrder.getAccountId())
                        .flatMap(it -> Option.of(orgWalletMapper.getOrgWalletByCode(it)))
                        .map(OrgWallet::getCurrencyAdditional)
                        .filter(StringUtils::isNotBlank)
                        .filter(it -> it.length() > PaymentType.WECHAT.getCode())
                        .map(it -> it.substring(PaymentType.WECHAT.getCode() - 1, PaymentType.WECHAT.getCode()))
                        .getOrElse("0");
                // The appid comes from the mapper by currency id and payment number, so a currency
                // or payment number with no row would put whatever the mapper returns straight
                // into the URL.
                String appId = payCompanyInfoMapper.getWechatPaymentAppId(
                        CurrencyType.getEnum(transactionOrderRedis.getCurrency()).getId(), paymentNo);
                // redirect_uri must be URL-encoded because it contains its own "?nonce=" query,
                // which would otherwise merge into the OAuth URL's parameters.
                String returnUrl = URLEncoder.encode(wechatFrontendURL + "?nonce=" + nonce, "UTF-8");
                // scope snsapi_base only yields an openId without a consent screen; WeChat appends
                // the code and state to redirect_uri when it sends the browser back.
                String url = wechatCodeURL + "?appid=" + appId + "&redirect_uri=" + returnUrl + "&response_type=code&scope=snsapi_base&state=STATE&connect_redirect=1#wechat_redirect";
                logger.info("first redirect url to wechat get code, Url : [{}]", url);
                responseHeaders.setLocation(new URI(url));
                return new ResponseEntity<Object>(null, responseHeaders, HttpStatus.FOUND);
            } else {
                // Non-WeChat clients go straight to the frontend page for this nonce.
                String url = frontendURL + "/" + nonce;
                responseHeaders.setLocation(new URI(url));
                return new ResponseEntity<Object>(null, responseHeaders, HttpStatus.FOUND);
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("gatewaydataInapp throw UnsupportedEncodingException exception. exception : [{}]", e.getMessage());
        } catch (URISyntaxException e) {
            logger.error("gatewaydataInapp throw URISyntaxException exception. exception : [{}]", e.getMessage());
        }
        // Reached only when URL encoding or URI parsing threw; the POST handler then answers with
        // gateway data in a 200 body instead of a redirect.
        RequestGatewayData param = new RequestGatewayData();
        param.setNonce(nonce);
        return gatewaydata(request, param);
    }


    /**
     * Main step that turns a cached order into gateway payment data and persists it. The order of
     * steps is deliberate: every lookup and check (payment type, currency, company info) runs
     * before addOrder, so an early failure leaves no database row. Any unexpected exception is
     * caught at the end and turned into ResCode.FAIL with HTTP 200.
     */
    @RequestMapping(value = "/gatewaydata", method = RequestMethod.POST)
    public ResponseEntity<?> gatewaydata(HttpServletRequest httpRequest, @RequestBody RequestGatewayData params) {
        logger.info("gatewaydate request parameters : [{}]",params.toString());
        ResponseGateWayData responseGateWayBody = new ResponseGateWayData();
        try {


            // A blank or missing nonce is rejected before any storage lookup.
            String nonceID = params.getNonce();
            if (org.apache.commons.lang.StringUtils.isBlank(nonceID)) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "nonceID is null", ""));
                responseGateWayBody.setCode(ResCode.ORDER_PARAM_ERROR);
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }

            // The Redis entry is the working copy of the order; only when it exists can a payment
            // be started.
            TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(nonceID);
            if (transactionOrder == null) {

                TransactionOrder order = transactionOrderModule.getOrderByNonce(nonceID);
                if (order == null) {
                    logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "transactionOrder is null", " nonceID is : " + nonceID));
                    responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST);
                    return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
                }

                if (order.getStatus() == TransactionStatus.success) {
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
                } else {
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_NOT_SUCCESS);
                }
                logger.info(responseGateWayBody.toString());
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);

            } else {
                // A successful database row means the order was already paid, so the handler stops
                // here and never reinserts it.
                TransactionOrder order = transactionOrderModule.getOrderByNonce(nonceID);
                if (order != null) {
                    if (order.getStatus() == TransactionStatus.success) {
                        responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
                        logger.info(responseGateWayBody.toString());
                        return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
                    }
                }

            }

            //支付方式合理性。
            IPayment payment = paymentFactory.getPaymentWay(transactionOrder.getGateway());
            // An unknown gateway on the cached order ends the request with GATEWAY_NOT_EXIST
            // before anything is written.
            if (payment == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payment is null", " gateway is : "+transactionOrder.getGateway()));
                responseGateWayBody.setCode(ResCode.GATEWAY_NOT_EXIST);
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }

            // The lower-cased user-agent travels in params to getRequestPayData, which can use it
            // to pick a client-specific payload.
            if (httpRequest.getHeader("user-agent") != null)
                params.setUserAgent(httpRequest.getHeader("user-agent").toLowerCase());
            // The in-memory Redis copy is marked pending and enriched with organisation and wallet
            // names; these changes are returned in paydata but are not written back to Redis here.
            transactionOrder.setStatus(TransactionStatus.pending);
            transactionOrder.setOrgName(organisationModule.getOrgNameById(transactionOrder.getOrganisationId()));
            OrgWallet orgWallet = organisationModule.getWalletByCode(transactionOrder.getAccountId());
            transactionOrder.setWalletName(orgWallet.getAccountName());

            // Builds the database row field by field from the Redis copy; fields not copied here
            // stay at their defaults in the row.
            TransactionOrder transactionOrderMysql = new TransactionOrder();
            transactionOrderMysql.setOrderId(transactionOrder.getOrderId());
            transactionOrderMysql.setNonce(transactionOrder.getNonce());
            transactionOrderMysql.setCreateDate(transactionOrder.getCreateDate());
            transactionOrderMysql.setPaymentMethod(transactionOrder.getPaymentMethod());
            transactionOrderMysql.setProductType(transactionOrder.getProductType());
            transactionOrderMysql.setCurrency(transactionOrder.getCurrency());
            transactionOrderMysql.setPayCurrency(transactionOrder.getPayCurrency());
            transactionOrderMysql.setOrganisationId(transactionOrder.getOrganisationId());
            transactionOrderMysql.setPayerId(transactionOrder.getPayerId());
            transactionOrderMysql.setPayOrgId(transactionOrder.getPayOrgId());
            transactionOrderMysql.setPayAccountId(transactionOrder.getPayAccountId());
            transactionOrderMysql.setPayerName(transactionOrder.getPayerName());
            transactionOrderMysql.setStatus(transactionOrder.getStatus());
            transactionOrderMysql.setGateway(transactionOrder.getGateway());
            transactionOrderMysql.setCustomerOrderId(transactionOrder.getCustomerOrderId());
            transactionOrderMysql.setIp(transactionOrder.getIp());
            transactionOrderMysql.setProductName(transactionOrder.getProductName());
            transactionOrderMysql.setReturnUrl(transactionOrder.getReturnUrl());
            transactionOrderMysql.setCallbackUrl(transactionOrder.getCallbackUrl());
            transactionOrderMysql.setPresentQr(transactionOrder.getPresentQr());
            transactionOrderMysql.setAccountCode(transactionOrder.getAccountId());
            transactionOrderMysql.setPayeeName(params.getPayeeName());
            // hostedType is stored as text in Redis and parsed to Integer; null stays null, while
            // non-numeric text throws NumberFormatException and ends in the FAIL branch.
            transactionOrderMysql.setHostType(Option.of(transactionOrder.getHostedType()).map(Integer::valueOf).getOrNull());
            transactionOrderMysql.setGoodsDetail(transactionOrder.getGoodsDetail());
            // Redis amounts are in hundredths, so 12345 becomes 123.45000 at scale five with
            // half-up rounding.
            transactionOrderMysql.setAmount(transactionOrder.getAmount().divide(new BigDecimal(100), 5, java.math.BigDecimal.ROUND_HALF_UP));   // 新生成单子的时候，amount amountCNY 的精度。
            //需要持久化当前用户ID
            transactionOrderMysql.setUserId(transactionOrder.getUserId());
            // amountCNY is held as text in hundredths, parsed and divided by 100 at scale six, for
            // example "8765" becomes 87.650000; a null value stores zero, and the field stays
            // unset when the flag is false.
            if (transactionOrder.isShifoushicnm()) {
                transactionOrderMysql.setAmountCNY(Option.of(transactionOrder.getAmountCNY())
                        .map(BigDecimal::new)
                        .map(it -> it.divide(new BigDecimal(100), 6, java.math.BigDecimal.ROUND_HALF_UP))
                        .getOrElse(BigDecimal.ZERO));

            }


            // getType must be non-null here because equals is called on it below; a null type
            // throws and ends in the FAIL branch.
            transactionOrderMysql.setType(transactionOrder.getType());
            transactionOrderMysql.setInApp(transactionOrder.getInApp());
            transactionOrderMysql.setSource(transactionOrder.getSource());
            // Invoice orders start as completed for verification; an invoice not raised from the
            // app goes back to pending unless the organisation's reviewInvoice is explicitly
            // false. isNotFalse treats null as true, so a null setting also means pending.
            if (transactionOrder.getType().equals(TransactionTypeEnum.Invoice.getDesc())) {
                transactionOrderMysql.setVerifyStatus(VerifyStatus.completed);
                if (!isInvoiceFromApp(transactionOrder.getCustomerOrderId())) {
                    Organisation organisation = organisationModule.getOrg(transactionOrder.getOrganisationId());
                    if (BooleanUtils.isNotFalse(organisation.getReviewInvoice()))
                        transactionOrderMysql.setVerifyStatus(VerifyStatus.pending);
                }
            }

            // calculate charge and exchangeCharge
            IMarginModule marginModule = marginFactory.getMarginModule(transactionOrder.getPaymentMethod());
            // Margins are calculated separately on the database row and on the Redis copy, because
            // the row holds divided amounts while the copy keeps hundredths; each uses its own pay
            // currency.
            marginModule.calcAmtFields(transactionOrderMysql, CurrencyType.getEnum(transactionOrderMysql.getPayCurrency()));
            marginModule.calcAmtFields(transactionOrder, CurrencyType.getEnum(transactionOrder.getPayCurrency()));

            IRequestPayData requestPayData;
            // Request data is built from the margin-adjusted Redis copy, so calcAmtFields must run
            // before this call.
            requestPayData = payment.getRequestPayData(transactionOrder, params);
            if (requestPayData == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "requestPayData is null", " transactionOrder is : "+transactionOrder));
                responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST, transactionOrder.getOrderId());
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }

            // An unknown currency code yields null from getEnum and ends the request before any
            // company info lookup.
            CurrencyType currencyType = CurrencyType.getEnum(transactionOrder.getCurrency());
            if (currencyType == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "currencyType is null", " currency is : "+transactionOrder.getCurrency()));
                responseGateWayBody.setCode(ResCode.CURRENCY_NOT_EXIST, transactionOrder.getCurrency());
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }
            PaymentCompanyInfo payCompanyInfo = null;

            // Only Alipay distinguishes company info by sub type: offline transactions, as judged
            // by TransactionUtils.isOfflineTxn, use the OFFLINE profile and everything else uses
            // ONLINE. Other gateways look up company info by currency and wallet alone.
            if (transactionOrder.getPaymentMethod() != null && "alipay".equalsIgnoreCase(transactionOrder.getPaymentMethod())) {
                if (transactionOrder.getType() != null && TransactionUtils.isOfflineTxn(transactionOrder)) {
                    //get company info according to currency type and gateway sub type
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.OFFLINE);
                } else {
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.ONLINE);
                }
            } else {
                payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId());//get company info cache according to currency type
            }

            // A missing company profile stops the request here, still before the order is
            // inserted.
            if (payCompanyInfo == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payCompanyInfo is null", " currencyType is : "+currencyType));
                responseGateWayBody.setCode(ResCode.PAY_COMPANY_NOT_EXIST, transactionOrder.getCurrency());
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }
            // add order
            if (!transactionOrderModule.addOrder(transactionOrderMysql)) {
                // addOrder returning false maps to ORDER_STATUS_UP_FAIL; the Redis entry is left
                // as it was, so the client can retry with the same nonce.
                logger.error(LogBuilder.buildLogInfo(transactionOrderMysql.toString(), "PaymentController", "insert into transaction order error", "it should return 1, means insert one item"));
                responseGateWayBody.setCode(ResCode.ORDER_STATUS_UP_FAIL);
                return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
            }

            // For SpotPay the response amount is replaced by the stored amount times 100, so the
            // hundredths value shown reflects the five-decimal rounding, for example 123.45000
            // becomes 12345.00000.
            if (TransactionTypeEnum.SpotPay.getDesc().equalsIgnoreCase(transactionOrder.getType())) {
                // The database row's amount is read after addOrder, so any change the insert or
                // margin step made to it is carried into paydata.
                transactionOrder.setAmount(transactionOrderMysql.getAmount().multiply(new BigDecimal(100)));
            }
            responseGateWayBody.setCode(ResCode.SUCCESS);
            responseGateWayBody.setGatewaydata(requestPayData);
            responseGateWayBody.setPaydata(transactionOrder);
            // The "gatewayurl" attribute must exist in the company info; a missing key throws
            // NullPointerException, which ends in the FAIL branch after the row has already been
            // inserted.
            responseGateWayBody.setGateway_url(payCompanyInfo.getAttributeMap().get("gatewayurl").toString());

            Gson gson = new Gson();
            logger.info("paydate : orderId [{}], gateway_url [{}]", transactionOrder.getOrderId(), responseGateWayBody.getGateway_url());

            // get payment url from polipay
            if (PaymentType.POLIPAY.getFlag().equalsIgnoreCase(transactionOrder.getPaymentMethod())) {
                // PoliPay needs a server-side order before the payer can be redirected, so the
                // response's gateway_url is replaced by the URL PoliPay returns; the cast assumes
                // the PoliPay implementation answers with ResponsePoliPayBody.
                ResponsePoliPayBody response = (ResponsePoliPayBody) payment.createOrder(responseGateWayBody.getGatewaydata(), responseGateWayBody.getGateway_url(), responseGateWayBody.getPaydata().getReturnUrl(), responseGateWayBody.getPaydata().getCurrency());
                logger.info("polipay: [{}]", gson.toJson(response));
                // A missing URL or a false success flag turns the response into FAIL with
                // PoliPay's error message, although the order row is already stored.
                if (response.getUrl() == null || !response.getSuccess()) {
                    responseGateWayBody.setCode(ResCode.FAIL);
                    responseGateWayBody.setMessage(response.getErrorMessage());
                    return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
                } else {
                    responseGateWayBody.setGateway_url(response.getUrl());
                    return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
                }
            } else if (PaymentType.ALIPAY.getFlag().equalsIgnoreCase(transactionOrder.getPaymentMethod())
                    && List.ofAll(Arrays.asList(StringUtils.split(TRANSACTION_FORCED_SPOT))).filter(org.apache.commons.lang.StringUtils::isNotBlank).contains(transactionOrder.getAccountId())
                    && TransactionTypeEnum.SpotPay.getDesc().equalsIgnoreCase(transactionOrder.getType())) {
                // The response is turned into a Map through Jackson so one extra key,
                // "directlyJump", can be added without changing ResponseGateWayData; appOrder sees
                // this Map body and passes it through unchanged.
                return new ResponseEntity(HashMap.ofAll(objectMapper.convertValue(responseGateWayBody, Map.class)).put("directlyJump", true).toJavaMap(), HttpStatus.OK);
            }
        } catch (Exception e) {
            // Catches every exception from the whole flow, including those thrown after addOrder,
            // so a stored row can coexist with a FAIL answer.
            logger.error("PaymentController.gatewaydata cause exception. ", e);
            logger.error(Arrays.toString(e.getStackTrace()));

            responseGateWayBody.setCode(ResCode.FAIL);
            return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
        }

        // Non-PoliPay, non-forced-spot orders return the SUCCESS body built above.
        return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
    }
    /**
     * Runs the POST gatewaydata flow for the nonce and, when it succeeded, places the gateway's
     * unified order at once, returning the gateway's reply as gatewaydata. Any other outcome from
     * the first step is returned unchanged.
     */
    @RequestMapping(value = "/apporder/{nonce}", method = {RequestMethod.GET, RequestMethod.POST})
    public ResponseEntity<?> appOrder(HttpServletRequest request, @PathVariable("nonce") String nonce) {

        logger.info("appOrder nonce:"+nonce);
        RequestGatewayData param = new RequestGatewayData();
        param.setNonce(nonce);

        // The request passed in supplies the user-agent, so this path behaves like a browser call
        // of the POST handler.
        ResponseEntity<?> responseEntity = gatewaydata(request,param);

        ResponseGateWayData responseGateWayBody = null;
        // Bodies that are not ResponseGateWayData, such as the directlyJump map, are handed back
        // as they are.
        if (!(responseEntity.getBody() instanceof ResponseGateWayData)) {
            return responseEntity;
        }
        responseGateWayBody = (ResponseGateWayData) responseEntity.getBody();
        // Only a 200 with code SUCCESS and a paydata object goes on to order creation; error
        // responses keep their original code and message.
        if (responseEntity.getStatusCode() != HttpStatus.OK
                || responseGateWayBody.getCode() != ResCode.SUCCESS.getCode().intValue()
                || responseGateWayBody.getPaydata() == null) {
            logger.error("create order failed. errorCode:[{}], errorMessage:[{}]",
                    responseGateWayBody.getCode(), responseGateWayBody.getMessage());
            return responseEntity;
        }

        // The gateway is taken from the returned paydata; the POST step has already checked that
        // the factory knows it.
        IPayment payment = paymentFactory.getPaymentWay(responseGateWayBody.getPaydata().getGateway());
        // The same four inputs as the PoliPay branch above: request data, gateway URL, return URL
        // and currency.
        IUnifiedOrderResponse response = payment.createOrder(responseGateWayBody.getGatewaydata(), responseGateWayBody.getGateway_url(), responseGateWayBody.getPaydata().getReturnUrl(), responseGateWayBody.getPaydata().getCurrency());
        // A non-zero gateway error code replaces SUCCESS with the matching ResCode; a null
        // response keeps SUCCESS but clears gatewaydata.
        if (response != null && response.getErrorCode() != 0) {
            responseGateWayBody.setCode(ResCode.getEnum(response.getErrorCode()));
        }
        responseGateWayBody.setGatewaydata(response);


        return new ResponseEntity(responseGateWayBody, HttpStatus.OK);
    }



    /**
     * Gives the data a static QR payment page needs for a user's wallet: names, wallet and
     * organisation currencies, the offline margin as a percentage and the FX rate to CNY. Each
     * lookup failure returns its own STATIC_OR_PAY code in a 200 body.
     */
    @RequestMapping(value = "/staticqrpaydata/{paymentMethod}/{userId}/{accountCode}", method = RequestMethod.GET)
    public ResponseEntity<?> getStaticQRPayData(@PathVariable("paymentMethod") String paymentMethod,
                                                @PathVariable("userId") String userId,
                                                @PathVariable("accountCode") String accountCode) {
        ResponseStaticQRPayData response = new ResponseStaticQRPayData();
        logger.info("request data : paymentMethod : [{}], walletId : [{}], userId : [{}]", paymentMethod, accountCode, userId);
        // The check returns true when the request is to be rejected.
        if (checkStaticQRPayRequest(paymentMethod, userId, accountCode)) {
            response.setCode(ResCode.STATIC_OR_PAY_PARAMETER_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        //get organisation from wallet which code is accountCode
        OrgWallet orgWallet = organisationModule.getOrgWallet(accountCode, userId);
        // The wallet is looked up by both account code and user id, so a wallet code that does not
        // belong to the user gives STATIC_OR_PAY_WALLET_FAILED.
        if (orgWallet == null) {
            logger.error("get organisation wallet failed. userid : [{}], walletId : [{}]", userId, accountCode);
            response.setCode(ResCode.STATIC_OR_PAY_WALLET_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        //get user by user code (U0000000000)
        OrgUser orgUser = userDataModule.getOrgUser(userId);
        // The organisation is taken from the user rather than from the wallet.
        if (orgUser == null) {
            logger.error("get user failed. userid : [{}]", userId);
            response.setCode(ResCode.STATIC_OR_PAY_USER_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        //get organisation from user
        Organisation organisation = organisationModule.getOrg(orgUser.getOrganisationId());
        if (organisation == null) {
            logger.error("get org failed. userid : [{}]", userId);
            response.setCode(ResCode.STATIC_OR_PAY_ORGANISATION_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        // Currencies are compared by their English description, and the CNY checks below depend on
        // that description being "CNY".
        String walletCurrency = CurrencyType.getEnumDescEng(orgWallet.getCurrency());
        String orgCurrency = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();
        // charge stays null only if the try block throws, and in that case the handler returns
        // before using it.
        BigDecimal charge = null;
        try {
            // For a CNY wallet the merchant currency becomes the organisation's primary currency
            // while the customer currency stays CNY, for example AUD merchant and CNY customer;
            // other wallets use their own currency for both.
            String merchantCcy = walletCurrency;
            String customerCcy = walletCurrency;
            //user wallet currency = CNY and organisation currency = AUD
            //markup CNY to AUD
            //this will affect get pricing plan
            if (walletCurrency.equalsIgnoreCase("CNY"))
                merchantCcy = orgCurrency;
            //get pricing plan
            PricingPlanObj pricingPlan = pricingService.getPricingPlan(orgUser.getOrganisationId(), paymentMethod, merchantCcy, "offline", customerCcy, InApp.NO, orgWallet.getAccountCode());
            // The plan's margin becomes a percentage: 0.015 gives 0.01500 times 100, which is
            // 1.50000. A merchant-paid margin shows zero. setScale(5) without a rounding mode
            // throws ArithmeticException if the margin has more than five decimals.
            charge = pricingPlan.getIsMerchantPaysMargin() ? BigDecimal.ZERO : pricingPlan.getMargin().setScale(5).multiply(new BigDecimal(100)); // reset to margin/amount%
        } catch (MisaraException e) {
            logger.error("get pricing plan failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_CHARGE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // rate is assigned on every path that reaches the response, because each failure returns
        // from the catch.
        BigDecimal rate;
        try {
            //get rate
            String fxName = walletCurrency + "CNY";
            // A CNY wallet uses the organisation's currency for the pair, for example "AUDCNY", so
            // the rate is never "CNYCNY".
            if (walletCurrency.equalsIgnoreCase("CNY"))
                fxName = orgCurrency + "CNY";
            // paymentMethod was already limited to wechat or alipay by the request check, so
            // valueOf on the upper-cased name finds a constant here.
            rate = fxRateService.getFxRate(fxName, PaymentType.valueOf(paymentMethod.toUpperCase())).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
        } catch (MisaraException e) {
            logger.error("get rate failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_RATE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        //Decryption organisation APIKey
        this.apiKeyEncryptDecrypt.APIKeyDecryption(orgUser.getSecretKey(), orgUser.getSalt());

        // The rate and charge go into the response next to wallet and user names; the charge is a
        // percentage as computed above, not an amount.
        StaticQRPayData staticQRPayData = new StaticQRPayData();
        staticQRPayData.setUserId(userId);
        staticQRPayData.setUserName(orgUser.getName());
        staticQRPayData.setAccountCode(accountCode);
        staticQRPayData.setAccountName(orgWallet.getAccountName());
        staticQRPayData.setCurrency(walletCurrency);
        staticQRPayData.setOrgCurrency(orgCurrency);
        staticQRPayData.setRate(rate);
        staticQRPayData.setCharge(charge);

        response.setData(staticQRPayData);//get data
        logger.info("static qr pay data : [{}]", response.toString());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Returns the Alipay and WeChat margin percentages for a wallet, for a logged-in user only.
     * The target is a wallet code or "epay", business defaults to "online" and inApp defaults to
     * NO. The answer is a plain map with keys alipay, wechat and code.
     */
    @RequestMapping(value = "/margin", method = RequestMethod.GET)
    public ResponseEntity<?> getGeneralPayData(HttpServletRequest request,
                                               @RequestParam("target") String target,
                                               @RequestParam(value = "business", required = false) String business,
                                               @RequestParam(value = "inApp", required = false) Integer inAppFlag) {
        // The user id comes from the login context set for this request; null means no
        // authenticated user and gives 401.
        String userId = LoginContextHolder.getContext().getUserId();

        logger.info("get margin as" + LoginContextHolder.getContext());

        if (userId == null) return new ResponseEntity<>(ResCode.generateMap(ResCode.APP_AUTH_CUSTOMER_USER_NOT_FOUND).toJavaMap(), HttpStatus.UNAUTHORIZED);


        //get default target
        InApp inApp = Option.of(inAppFlag).map(InApp::getInApp).getOrElse(InApp.NO);
        // evn is passed straight to the pricing plan lookup as the online/offline selector.
        String evn = Option.of(business).getOrElse("online");
        //get organisation from wallet which code is accountCode
        OrgWallet orgWallet = Option.of(target)
                .filter(it -> !it.equals("epay"))
                .orElse(Option.of(epayWalletId))
                .flatMap(it -> Option.of(organisationModule.getWalletByCode(it)))
                .getOrNull();

        // An unknown wallet, or "epay" with no configured wallet, answers 200 with the
        // wallet-failed code map.
        if (orgWallet == null) {
            return ResponseEntity.ok(ResCode.generateMap(ResCode.STATIC_OR_PAY_WALLET_FAILED).toJavaMap());
        }
        //get org id from wallet
        Organisation organisation = organisationModule.getOrg(orgWallet.getOrganisationId());
        if (organisation == null) {
            return ResponseEntity.ok(ResCode.generateMap(ResCode.STATIC_OR_PAY_ORGANISATION_FAILED).toJavaMap());
        }
        // Uses the same currency choice as the rateinfo endpoints: a CNY wallet is priced in the
        // organisation's primary currency on the merchant side.
        String walletCurrency = CurrencyType.getEnumDescEng(orgWallet.getCurrency());
        String orgCurrency = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();
        //user wallet currency = CNY and organisation currency = AUD
        //markup CNY to AUD
        //this will affect get pricing plan
        String customerCcy = walletCurrency;
        // For example a CNY wallet in an AUD organisation gives merchantCcy AUD and customerCcy
        // CNY.
        String merchantCcy = walletCurrency.equalsIgnoreCase("CNY") ? orgCurrency : walletCurrency;
                // The list is built in the fixed order alipay then wechat, which is why the
                // response reads index 0 for Alipay and index 1 for WeChat.
                java.util.List<BigDecimal> chargeList = List.of("alipay", "wechat")
                .map(paymentMethod -> {
                    BigDecimal charge = null;
                    try {
                        // A null plan or a merchant-paid margin both give zero; otherwise the
                        // margin is rescaled and multiplied by 100, for example 0.02 becomes
                        // 2.00000.
                        charge = Option.of(pricingService.getPricingPlan(orgWallet.getOrganisationId(),
                                paymentMethod, merchantCcy, evn, customerCcy, inApp, orgWallet.getAccountCode()))
                                .filter(pricingPlan -> !pricingPlan.getIsMerchantPaysMargin())
                                .map(PricingPlanObj::getMargin)
                                .map(it -> it.setScale(5).multiply(new BigDecimal(100)))
                                .getOrElse(BigDecimal.ZERO);
                    } catch (MisaraException e) {
                        // A failed lookup leaves that method's charge as null rather than failing
                        // the whole request, so one method can be null while the other has a
                        // value.
                        logger.error("get pricing plan failed. exception:[{}]", e);
                    }
                    return charge;
                })
                .toJavaList();

        // code is sent as BigDecimal zero to mark success.
        return ResponseEntity.ok(HashMap.of("alipay", chargeList.get(0),
                "wechat", chargeList.get(1), "code", new BigDecimal(0)).toJavaMap());
    }

    /**
     * Quotes margin percentage and FX rate for a wallet code, with the online/offline selector
     * taken from the path and an optional inApp flag. Unlike the static QR endpoint it needs no
     * user and does not check paymentMethod against a list.
     */
    @RequestMapping(value = "/rateinfo/{paymentMethod}/{evn}/{accountCode}", method = RequestMethod.GET)
    public ResponseEntity<?> getStaticQRPayDataOnline(@PathVariable("paymentMethod") String paymentMethod,
                                                      @PathVariable("evn") String evn,
                                                      @PathVariable("accountCode") String accountCode,
                                                      @RequestParam(value = "inApp", required = false) Integer inAppFlag) {
        ResponseStaticQRPayData response = new ResponseStaticQRPayData();

        //get organisation from wallet which code is accountCode
        OrgWallet orgWallet = organisationModule.getWalletByCode(accountCode);
        // The log text mentions a user id, but only the wallet code is logged.
        if (orgWallet == null) {
            logger.error("get organisation wallet failed. userid : walletId : [{}]", accountCode);
            response.setCode(ResCode.STATIC_OR_PAY_WALLET_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        //get org id from wallet
        Organisation organisation = organisationModule.getOrg(orgWallet.getOrganisationId());
        if (organisation == null) {
            response.setCode(ResCode.STATIC_OR_PAY_ORGANISATION_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        //inApp
        InApp inApp = inAppFlag == null ? InApp.NO : InApp.getInApp(inAppFlag);

        // Currency descriptions drive both the pricing plan and the rate pair below.
        String walletCurrency = CurrencyType.getEnumDescEng(orgWallet.getCurrency());
        String orgCurrency = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();

        // Same CNY handling as the static QR endpoint: a CNY wallet prices the merchant side in
        // the organisation's currency.
        BigDecimal charge = null;
        try {
            String merchantCcy = walletCurrency;
            String customerCcy = walletCurrency;
            //user wallet currency = CNY and organisation currency = AUD
            //markup CNY to AUD
            //this will affect get pricing plan
            if (walletCurrency.equalsIgnoreCase("CNY"))
                merchantCcy = orgCurrency;
            //get pricing plan
            PricingPlanObj pricingPlan = pricingService.getPricingPlan(orgWallet.getOrganisationId(), paymentMethod, merchantCcy, evn, customerCcy, inApp, orgWallet.getAccountCode());
            // The inApp flag from the request is passed to the plan lookup here, unlike the
            // invoice, order and epay variants, which pass InApp.NO.
            charge = pricingPlan.getIsMerchantPaysMargin() ? BigDecimal.ZERO : pricingPlan.getMargin().setScale(5).multiply(new BigDecimal(100)); // reset to margin/amount%
        } catch (MisaraException e) {
            logger.error("get pricing plan failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_CHARGE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        BigDecimal rate;
        try {
            //get rate
            String fxName = walletCurrency + "CNY";
            if (walletCurrency.equalsIgnoreCase("CNY"))
                fxName = orgCurrency + "CNY";
            // paymentMethod is not validated in this endpoint, so a name that is not a PaymentType
            // constant makes valueOf throw IllegalArgumentException, which the MisaraException
            // handler does not catch.
            rate = fxRateService.getFxRate(fxName, PaymentType.valueOf(paymentMethod.toUpperCase())).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
        } catch (MisaraException e) {
            logger.error("get rate failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_RATE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }


        // The response leaves out user id and name, since this endpoint starts from a wallet and
        // not from a user.
        StaticQRPayData staticQRPayData = new StaticQRPayData();
        staticQRPayData.setAccountCode(accountCode);
        staticQRPayData.setAccountName(orgWallet.getAccountName());
        staticQRPayData.setCurrency(walletCurrency);
        staticQRPayData.setOrgCurrency(orgCurrency);
        staticQRPayData.setRate(rate);
        staticQRPayData.setCharge(charge);

        response.setData(staticQRPayData);//get data
        logger.info("static qr pay data : [{}]", response.toString());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Quotes margin and rate for an invoice: the invoice gives the wallet, and the invoice's order
     * gives the transaction type that decides online or offline pricing.
     */
    @RequestMapping(value = "/rateinfo/invoice/{paymentMethod}/{invoiceId}", method = RequestMethod.GET)
    public ResponseEntity<?> getStaticQRPayDataInvoiceOnline(@PathVariable("paymentMethod") String paymentMethod,
                                                      @PathVariable("invoiceId") String invoiceId) {
        ResponseStaticQRPayData response = new ResponseStaticQRPayData();
        // An unknown invoice id stops the request with INVOICE_NOT_EXIST before any wallet lookup.
        Invoice invoice = invoiceMapper.findOne(invoiceId);
        if (invoice == null) {
            logger.error("get organisation wallet failed. userid : invoice : [{}]", invoiceId);
            response.setCode(ResCode.INVOICE_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        //get organisation from wallet which code is accountCode
        OrgWallet orgWallet = organisationModule.getWalletByCode(invoice.getWalletCode());
        // The invoice's wallet code must resolve to a wallet, otherwise
        // STATIC_OR_PAY_WALLET_FAILED.
        if (orgWallet == null) {
            logger.error("get organisation wallet failed. userid : walletId : [{}]", invoice.getWalletCode());
            response.setCode(ResCode.STATIC_OR_PAY_WALLET_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        //get org id from wallet
        Organisation organisation = organisationModule.getOrg(orgWallet.getOrganisationId());
        if (organisation == null) {
            response.setCode(ResCode.STATIC_OR_PAY_ORGANISATION_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // The "offline" default is always replaced below once the order is found, and the request
        // returns when it is not found.
        String evn = "offline";
        // The order is looked up through getOrderByInvoiceId using the invoice's order id.
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByInvoiceId(invoice.getOrderId());
        if (transactionOrder == null){
            response.setCode(ResCode.ORDER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        // fromDesc maps the stored type string to the enum, and getOnlineOffline with InApp.YES
        // then yields the evn value used for pricing.
        TransactionTypeEnum transactionTypeEnum = TransactionTypeEnum.fromDesc(transactionOrder.getType());
        evn = transactionTypeEnum.getOnlineOffline(InApp.YES);


        // From here the steps match the wallet variant except that the plan lookup passes
        // InApp.NO.
        String walletCurrency = CurrencyType.getEnumDescEng(orgWallet.getCurrency());
        String orgCurrency = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();

        BigDecimal charge = null;
        try {
            String merchantCcy = walletCurrency;
            String customerCcy = walletCurrency;
            //user wallet currency = CNY and organisation currency = AUD
            //markup CNY to AUD
            //this will affect get pricing plan
            if (walletCurrency.equalsIgnoreCase("CNY"))
                merchantCcy = orgCurrency;
            //get pricing plan
            PricingPlanObj pricingPlan = pricingService.getPricingPlan(orgWallet.getOrganisationId(), paymentMethod, merchantCcy, evn, customerCcy, InApp.NO, orgWallet.getAccountCode());
            // Same percentage conversion as the other rateinfo endpoints, for example a 0.018
            // margin becomes 1.80000.
            charge = pricingPlan.getIsMerchantPaysMargin() ? BigDecimal.ZERO : pricingPlan.getMargin().setScale(5).multiply(new BigDecimal(100)); // reset to margin/amount%
        } catch (MisaraException e) {
            logger.error("get pricing plan failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_CHARGE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        BigDecimal rate;
        try {
            //get rate
            String fxName = walletCurrency + "CNY";
            if (walletCurrency.equalsIgnoreCase("CNY"))
                fxName = orgCurrency + "CNY";
            // The rate pair follows the same CNY substitution, for example a CNY wallet in an NZD
            // organisation uses "NZDCNY".
            rate = fxRateService.getFxRate(fxName, PaymentType.valueOf(paymentMethod.toUpperCase())).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
        } catch (MisaraException e) {
            logger.error("get rate failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_RATE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }


        StaticQRPayData staticQRPayData = new StaticQRPayData();
        // The account code reported is the invoice's wallet code.
        staticQRPayData.setAccountCode(invoice.getWalletCode());
        staticQRPayData.setAccountName(orgWallet.getAccountName());
        staticQRPayData.setCurrency(walletCurrency);
        staticQRPayData.setOrgCurrency(orgCurrency);
        staticQRPayData.setRate(rate);
        staticQRPayData.setCharge(charge);

        response.setData(staticQRPayData);//get data
        logger.info("static qr pay data : [{}]", response.toString());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Quotes margin and rate for an existing order id: the order's type decides online or offline
     * pricing, and its account code gives the wallet.
     */
    @RequestMapping(value = "/rateinfo/order/{paymentMethod}/{orderId}", method = RequestMethod.GET)
    public ResponseEntity<?> getStaticQRPayDataOrderOnline(@PathVariable("paymentMethod") String paymentMethod,
                                                      @PathVariable("orderId") String orderId) {
        ResponseStaticQRPayData response = new ResponseStaticQRPayData();


        // Overwritten from the order's type before use; the value only stands until the order is
        // loaded.
        String evn = "offline";
        // An unknown order id returns ORDER_NOT_EXIST before any wallet lookup.
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(orderId);
        if (transactionOrder == null){
            response.setCode(ResCode.ORDER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        TransactionTypeEnum transactionTypeEnum = TransactionTypeEnum.fromDesc(transactionOrder.getType());
        // getOnlineOffline is called with InApp.YES to choose evn, while the plan lookup below
        // passes InApp.NO.
        evn = transactionTypeEnum.getOnlineOffline(InApp.YES);

        //get organisation from wallet which code is accountCode
        OrgWallet orgWallet = organisationModule.getWalletByCode(transactionOrder.getAccountCode());
        // The wallet comes from the order's account code, not from a path parameter.
        if (orgWallet == null) {
            logger.error("get organisation wallet failed. userid : walletId : [{}]", transactionOrder.getAccountCode());
            response.setCode(ResCode.STATIC_OR_PAY_WALLET_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        //get org id from wallet
        Organisation organisation = organisationModule.getOrg(orgWallet.getOrganisationId());
        if (organisation == null) {
            response.setCode(ResCode.STATIC_OR_PAY_ORGANISATION_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }


        String walletCurrency = CurrencyType.getEnumDescEng(orgWallet.getCurrency());
        String orgCurrency = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();

        BigDecimal charge = null;
        try {
            String merchantCcy = walletCurrency;
            String customerCcy = walletCurrency;
            //user wallet currency = CNY and organisation currency = AUD
            //markup CNY to AUD
            //this will affect get pricing plan
            if (walletCurrency.equalsIgnoreCase("CNY"))
                merchantCcy = orgCurrency;
            //get pricing plan
            PricingPlanObj pricingPlan = pricingService.getPricingPlan(orgWallet.getOrganisationId(), paymentMethod, merchantCcy, evn, customerCcy, InApp.NO, orgWallet.getAccountCode());
            // A merchant-paid margin reports zero; otherwise margin times 100 at five decimals.
            charge = pricingPlan.getIsMerchantPaysMargin() ? BigDecimal.ZERO : pricingPlan.getMargin().setScale(5).multiply(new BigDecimal(100)); // reset to margin/amount%
        } catch (MisaraException e) {
            logger.error("get pricing plan failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_CHARGE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        BigDecimal rate;
        try {
            //get rate
            String fxName = walletCurrency + "CNY";
            if (walletCurrency.equalsIgnoreCase("CNY"))
                fxName = orgCurrency + "CNY";
            // As in the wallet variant, paymentMethod is unchecked, so an unknown name throws from
            // valueOf.
            rate = fxRateService.getFxRate(fxName, PaymentType.valueOf(paymentMethod.toUpperCase())).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
        } catch (MisaraException e) {
            logger.error("get rate failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_RATE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }


        StaticQRPayData staticQRPayData = new StaticQRPayData();
        // The wallet's own account code is reported, which is the same code the order pointed to.
        staticQRPayData.setAccountCode(orgWallet.getAccountCode());
        staticQRPayData.setAccountName(orgWallet.getAccountName());
        staticQRPayData.setCurrency(walletCurrency);
        staticQRPayData.setOrgCurrency(orgCurrency);
        staticQRPayData.setRate(rate);
        staticQRPayData.setCharge(charge);

        response.setData(staticQRPayData);//get data
        logger.info("static qr pay data : [{}]", response.toString());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    /**
     * Quotes online margin and rate for one wallet code fixed in the method rather than read from
     * configuration like epayWalletId.
     */
    @RequestMapping(value = "/rateinfo/epay/{paymentMethod}", method = RequestMethod.GET)
    public ResponseEntity<?> getStaticQRPayDataEpayOnline(@PathVariable("paymentMethod") String paymentMethod) {
        ResponseStaticQRPayData response = new ResponseStaticQRPayData();


        // Pricing for this endpoint is always the online plan with InApp.NO.
        String evn = "online";

        // The wallet code is hard-coded here; a change to the configured epay wallet does not
        // reach this endpoint.
        String walletID = "W00000001";
        //get organisation from wallet which code is accountCode
        OrgWallet orgWallet = organisationModule.getWalletByCode(walletID);
        // If the fixed wallet does not exist, every call returns STATIC_OR_PAY_WALLET_FAILED.
        if (orgWallet == null) {
            logger.error("get organisation wallet failed. userid : walletId : [{}]", walletID);
            response.setCode(ResCode.STATIC_OR_PAY_WALLET_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        //get org id from wallet
        Organisation organisation = organisationModule.getOrg(orgWallet.getOrganisationId());
        if (organisation == null) {
            response.setCode(ResCode.STATIC_OR_PAY_ORGANISATION_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }


        String walletCurrency = CurrencyType.getEnumDescEng(orgWallet.getCurrency());
        String orgCurrency = CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();

        BigDecimal charge = null;
        try {
            String merchantCcy = walletCurrency;
            String customerCcy = walletCurrency;
            //user wallet currency = CNY and organisation currency = AUD
            //markup CNY to AUD
            //this will affect get pricing plan
            if (walletCurrency.equalsIgnoreCase("CNY"))
                merchantCcy = orgCurrency;
            //get pricing plan
            PricingPlanObj pricingPlan = pricingService.getPricingPlan(orgWallet.getOrganisationId(), paymentMethod, merchantCcy, evn, customerCcy, InApp.NO, orgWallet.getAccountCode());
            // Same charge rule as the other rateinfo endpoints: zero when the merchant pays the
            // margin, otherwise margin times 100 at five decimals.
            charge = pricingPlan.getIsMerchantPaysMargin() ? BigDecimal.ZERO : pricingPlan.getMargin().setScale(5).multiply(new BigDecimal(100)); // reset to margin/amount%
        } catch (MisaraException e) {
            logger.error("get pricing plan failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_CHARGE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        BigDecimal rate;
        try {
            //get rate
            String fxName = walletCurrency + "CNY";
            if (walletCurrency.equalsIgnoreCase("CNY"))
                fxName = orgCurrency + "CNY";
            // The rate is requested for the payment type named in the path, so Alipay and WeChat
            // can get different rates for the same pair.
            rate = fxRateService.getFxRate(fxName, PaymentType.valueOf(paymentMethod.toUpperCase())).getRate().setScale(5, BigDecimal.ROUND_HALF_UP);
        } catch (MisaraException e) {
            logger.error("get rate failed. exception:[{}]", e);
            response.setCode(ResCode.STATIC_OR_PAY_RATE_FAILED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }


        StaticQRPayData staticQRPayData = new StaticQRPayData();
        // The reported account code is read from the loaded wallet.
        staticQRPayData.setAccountCode(orgWallet.getAccountCode());
        staticQRPayData.setAccountName(orgWallet.getAccountName());
        staticQRPayData.setCurrency(walletCurrency);
        staticQRPayData.setOrgCurrency(orgCurrency);
        staticQRPayData.setRate(rate);
        staticQRPayData.setCharge(charge);

        response.setData(staticQRPayData);//get data
        logger.info("static qr pay data : [{}]", response.toString());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Returns true when the static QR request must be rejected and false when it is acceptable.
     * The wallet id must be W followed by digits, the user id U followed by digits, and the method
     * wechat or alipay in any case; for example W123, U45 and "WeChat" are accepted, while W12A is
     * rejected.
     */
    private Boolean checkStaticQRPayRequest(String paymentMethod, String userId, String walletId) {
        // matches() tests the whole string, so the leading ^ adds nothing and trailing non-digits
        // still fail.
        Pattern walletPattern = Pattern.compile("^W\\d+");
        Pattern userPatten = Pattern.compile("^U\\d+");
        if (!(walletPattern.matcher(walletId).matches() &&
                userPatten.matcher(userId).matches() &&
                ("wechat".equalsIgnoreCase(paymentMethod) ||
                        "alipay".equalsIgnoreCase(paymentMethod)))) {
            // Any single failed part rejects the request, because the three tests are combined
            // with && inside the negation.
            return true;
        }
        return false;
    }

    /**
     * Treats an invoice as coming from the app when its app value is above zero; an id with no
     * invoice counts as not from the app, which keeps the review rule in gatewaydata active for
     * it.
     */
    private boolean isInvoiceFromApp(String invoiceId) {
        Invoice invoice = invoiceMapper.findOne(invoiceId);
        if(invoice != null) {
            // The customer order id of an invoice-type order is used as the invoice id by the
            // caller.
            return invoice.getApp() > 0;
        } else{
            return false;
        }
    }

    /**
     * Parses the text with a date-and-time pattern but keeps only the date, so the printed epoch
     * second is that day's midnight in UTC and the hour, minute and second in the text have no
     * effect.
     */
    public static void main(String args[]) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String date = "2020-06-10 04:18:48";
        // LocalDate.parse drops the parsed time fields, and atStartOfDay in UTC then fixes the
        // instant at 00:00:00 on that date.
        System.out.println(LocalDate.parse(date, dateTimeFormatter).atStartOfDay(ZoneId.of("UTC")).toEpochSecond());
    }
}
