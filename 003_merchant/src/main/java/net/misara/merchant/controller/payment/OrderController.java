/*
 * Exposes the /v3 payment endpoints that turn a merchant payment request or a static QR code into
 * an order and then send the payer on to a payment gateway. dealWithRes checks the request against
 * wallet, user, gateway, invoice, onboarding and pricing rules, signs it with the merchant API key
 * and stores a TransactionOrderRedis under a nonce derived from that signature. gatewaydata later
 * reads the record for that nonce, persists a TransactionOrder through transactionOrderModule,
 * applies margins and returns the gateway payload. The static-pay endpoints and combineQrCode
 * chain these two steps and then redirect through createTransactionAli, createTransactionWechat or
 * createTransactionPoli. The nonce record in transactionNosql is the state these calls share, so
 * dealWithRes must have stored it before gatewaydata runs for that nonce.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentHostedType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionSourceEnum;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.model.EntityBase;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.Constants;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.PaymentMethodUtils;
import net.misara.common.util.TransactionUtils;
import net.misara.merchant.common.domain.GatewayEnum;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.Nounce;
import net.misara.common.encrypt.Sha256;
import net.misara.merchant.common.utils.UTCTime;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.PaymentFactory;
import net.misara.merchant.controller.payment.pay.impl.polipay.ResponsePoliPayBody;
import net.misara.merchant.controller.payment.pay.impl.wechat.WechatAppCreateOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.wechat.WechatPayment;
import net.misara.merchant.controller.payment.pay.impl.wechat.WechatRequestData;
import net.misara.merchant.controller.payment.schema.AuthRequest;
import net.misara.merchant.controller.payment.schema.AuthResponse;
import net.misara.merchant.controller.payment.schema.QueryOrderRequest;
import net.misara.merchant.controller.payment.schema.QueryOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.controller.payment.schema.ResponseGateWayData;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.AccountOrganisationUser;
import net.misara.merchant.model.FxRate;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.model.StaticQrCode;
import net.misara.merchant.model.StaticQrTemplate;
import net.misara.merchant.repository.FxRateMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PayCompanyInfoMapper;
import net.misara.merchant.repository.StaticQrCodeMapper;
import net.misara.merchant.service.GatewayService;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWalletPayEaseModule;
import net.misara.merchant.service.MiniAppService;
import net.misara.merchant.service.PricingService;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller's own fields are injected collaborators, injected property values and two final
 * helpers, so it keeps no per-request state. Order state moves between requests through the
 * nonce-keyed transactionNosql store and the mappers, and the property values below set redirect
 * targets and limits.
 */
@SuppressWarnings("all")
@RestController
@RequestMapping("/v3")
public class OrderController {

    @Autowired
    private PaymentFactory paymentFactory;
    @Autowired
    private PayCompanyInfoMapper payCompanyInfoMapper;
    @Autowired
    private ConfigurationMapper configurationMapper;
    @Autowired
    private Des3Utils des3Utils;

    /**
     * Redirect base for unverified merchants that go over the limit. staticPay appends
     * "&exceed_limitation=true&amount=...&account_name=..." directly to it, so the configured
     * value must already contain a query string for those parameters to land in the query.
     */
    @Value("${payment.unverified.merchant.exceed.limitation.url}")
    private String exceedLimitationUrl;
    /**
     * Read as a string and turned into a BigDecimal on every getExceedInfo call, so it must hold a
     * plain decimal number or each call throws NumberFormatException.
     */
    @Value("${payment.unverified.merchant.limit.amount}")
    private String paidAmountLimit;
    /**
     * Parsed with Integer.parseInt on every getExceedInfo call, so it must be a whole number. It
     * is compared with >= against the count of successful payments.
     */
    @Value("${payment.unverified.merchant.limit.count}")
    private String paidCountLimit;
    /**
     * Host URL that getHostUrl returns for requests hosted by this service that come from neither
     * app source and do not use wechat.
     */
    @Value("${payment.frontend.url}")
    private String frontendURL;
    /**
     * Base of the redirects built in gatewaydataInappWechat. A missing nonce record sends the
     * payer to this base plus "/" plus the nonce. A created wechat order sends them to this base
     * with "?orderId=..." and the payment parameters.
     */
    @Value("${v3.payment.frontend.url}")
    private String frontendURLV3;
    /**
     * Host URL that getHostUrl returns for wechat requests that do not come from the iOS or
     * Android source.
     */
    @Value("${payment.wechat.frontend.url}")
    private String wechatFrontendURL;
    /**
     * Host URL that getHostUrl returns for iOS or Android requests whose payment method is not
     * wechat.
     */
    @Value("${payment.gatewaydata.url}")
    private String gatewaydataURL;
    /**
     * Host URL that getHostUrl returns when the request's host_type equals the MERCHANT_HOSTED
     * code, whatever its source or method.
     */
    @Value("${payment.gatewaydata.merchanthosted.url}")
    private String gatewayDataMerchantHostedUrl;
    /**
     * Cap on the running trial amount for wallets whose onboarding step sits between TRIL_PASS and
     * FULL_PASS. statusVerification turns it into a BigDecimal and compares it with >=.
     */
    @Value("${transaction.trial.amount}")
    private Integer TRANSACTION_TRIAL_AMOUNT;
    @Value("${rate.query.request.expire}")
    private Long RATE_QUERY_REQUEST_EXPIRE;
    /**
     * Environment value handed to GenerateTransactionOrderId, so order ids depend on the
     * deployment environment as well as the auto-increment counter.
     */
    @Value("${system.env}")
    private String SYSTEM_ENV;
    /**
     * OAuth authorisation endpoint. createTransactionWechat appends appid, an encoded
     * redirect_uri, response_type=code, scope=snsapi_base and the fixed state and fragment to it.
     */
    @Value("${wechat.oauth2.code.url}")
    private String wechatCodeURL;
    /**
     * Target of the OAuth redirect. "?nonce=<nonce>" is appended and the whole value is
     * URL-encoded, so the callback carries the nonce next to the code the authorisation server
     * adds.
     */
    @Value("${v3.payment.back_end.url}")
    private String backEndCodeURL;
    /**
     * Result page that staticPay redirects to, with amount, currency and status=paid, when a
     * static QR code has already used up its payment limit.
     */
    @Value("${misara.self.result.url}")
    private String selfResultURL;

    @Autowired
    IUserDataModule userDataModule;
    @Autowired
    ITransactionOrderModule transactionOrderModule;
    @Autowired
    IAccountModule accountModule;
    @Autowired
    IOrganisationModule organisationModule;
    @Autowired
    IGateWayDataModule gateWayDataModule;
    @Autowired
    INoSqlServiceModule noSqlServiceModule;
    @Autowired
    IWalletPayEaseModule walletPayEaseModule;
    @Autowired
    OrgWalletMapper orgWalletMapper;
    @Autowired
    TransactionNosql transactionNosql;
    @Autowired
    GatewayService gatewayService;
    @Autowired
    PricingService pricingService;
    @Autowired
    FxRateMapper fxRateMapper;
    @Autowired
    InvoiceMapper invoiceMapper;
    @Autowired
    MiniAppService miniAppService;
    @Autowired
    IPermissionModule permissionModule;
    @Autowired
    StaticQrCodeMapper staticQrCodeMapper;
    @Autowired
    private MarginFactory marginFactory;

    @Autowired
    private ObjectMapper objectMapper;

    @Value("${misara.self.confirmation.url}")
    private String selfConfirmationUrl;

    // App Wechat payment
    @Value("${payment.wechat.apporder.url}")
    private String wechatAppOrderUrl;

    // Error page
    @Value("${misara.error}")
    private String misaraError;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Base64.Decoder decoder = Base64.getDecoder();

    /**
     * Measures only organisations whose status is not "Active" (case-insensitive). A null or
     * active organisation yields an empty map, and callers reading "exceed" from it then fall back
     * to false. Otherwise it fetches the successful-payment totals and sets exceed when the count
     * has reached the count limit or when currentAmount (null counts as zero) plus the paid amount
     * is strictly above the amount limit. Example with limits 1000 and 5: 900 paid over 3 payments
     * plus a current 100 gives 1000, which is not above 1000, so exceed is false; a current 100.01
     * makes it true.
     */
    private HashMap<String, Object> getExceedInfo(Organisation organisation, BigDecimal currentAmount) {
        final BigDecimal maximumPaidAmount = new BigDecimal(paidAmountLimit);
        final int maximumPaidCount = Integer.parseInt(paidCountLimit);

        return (HashMap<String, Object>) Option.of(organisation)
                .filter(it -> !"Active".equalsIgnoreCase(it.getStatus()))
                .map(EntityBase::getId)
                .map(organisationModule::getSuccessPaid)
                .map(it -> HashMap.<String, Object>of(
                        "maximumPaidAmount", maximumPaidAmount,
                        "maximumPaidCount", maximumPaidCount,
                        "currentPaidAmount", it.getBigDecimalValue(),
                        "currentPaidCount", it.getLongValue(),
                        "exceed", it.getLongValue() >= maximumPaidCount || Option.of(currentAmount)
                                .getOrElse(BigDecimal.ZERO)
                                .add(it.getBigDecimalValue())
                                .compareTo(maximumPaidAmount) > 0
                ))
                .getOrElse(HashMap.empty());
    }

    /**
     * Returns the figures from getExceedInfo with a null current amount, so exceed reflects past
     * payments only, merged with the SUCCESS code map. An unknown or active organisation yields
     * only the SUCCESS entries.
     */
    @GetMapping("organisation/limitation/{organisationId}")
    public ResponseEntity<?> checkLimitation(@PathVariable("organisationId") Integer organisationId) {
        return ResponseEntity.ok(Option.of(organisationId)
                .map(organisationModule::getOrg)
                .map(it -> getExceedInfo(it, null))
                .getOrElse(HashMap.empty())
                .merge(ResCode.generateMap(ResCode.SUCCESS))
                .toJavaMap());
    }

    /**
     * The organisation id is the last hyphen-separated segment of orgName. For example
     * "north-shop-42" splits to three parts; reversing and peeking gives "42", which is parsed and
     * passed to getOneByShortCode(42, shortCode). A last segment that is not a number throws
     * NumberFormatException out of the handler.
     */
    @GetMapping("static-code/{orgName}/{shortCode}")
    public ResponseEntity<?> staticCodeByOrg(@PathVariable("orgName") String orgName, @PathVariable("shortCode") String shortCode, HttpServletRequest request) {
        // The X-USER-ID header identifies a logged-in payer. When it is absent, serializeQrCode
        // builds no LoginContext and asks for gateways with a null context.
        String payerID = request.getHeader("X-USER-ID");
        StaticQrCode staticQrCode = List.ofAll(Arrays.asList(orgName.split("-")))
                .reverse()
                .peekOption()
                .map(Object::toString)
                .map(Integer::parseInt)
                .map(it -> staticQrCodeMapper.getOneByShortCode(it, shortCode))
                .getOrNull();
        return serializeQrCode(staticQrCode, payerID, request);
    }

    @GetMapping("static-code/{code}")
    public ResponseEntity<?> staticCode(@PathVariable("code") String qrCode, HttpServletRequest request) {
        String payerID = request.getHeader("X-USER-ID");
        // Looks the QR up by its full code string. A miss returns null, which serializeQrCode
        // reports as QR_CODE_NOT_EXIST.
        StaticQrCode staticQrCode = staticQrCodeMapper.getOne(qrCode);
        return serializeQrCode(staticQrCode, payerID, request);
    }

    @GetMapping("static-code")
    public ResponseEntity<?> staticCodeByUserAndWallet(HttpServletRequest request) {
        String accountCode = request.getParameter("accountCode");
        String userCode = request.getParameter("userCode");
        String payerID = request.getHeader("X-USER-ID");
        // Looks the QR up by the accountCode and userCode query parameters. Either may be null
        // when the parameter is missing; the mapper receives them as they are.
        StaticQrCode staticQrCode = staticQrCodeMapper.getOneByUserAndWallet(accountCode, userCode);
        return serializeQrCode(staticQrCode, payerID, request);
    }

    /**
     * Answers in a fixed order: a QR that is already paid out, a disabled wallet, an over-limit
     * organisation seen from the app with X-APP-MM headers, then the full QR payload. A null
     * staticQrCode passes the first three checks (no paid count, disabled defaults to 0, empty
     * exceed info) and ends in QR_CODE_NOT_EXIST.
     */
    ResponseEntity<?> serializeQrCode(StaticQrCode staticQrCode, String payerID, HttpServletRequest request) {
        // checkPaid returns a primitive boolean, and autoboxing goes through Boolean.valueOf,
        // which returns the cached Boolean.TRUE. The identity comparison therefore holds exactly
        // when the QR is paid out.
        if (Boolean.TRUE == checkPaid(staticQrCode)) {
            return ResponseEntity.ok(ResCode.generateMap(ResCode.QR_CODE_IS_ALREADY_PAID)
                    .put("status", "paid")
                    .put("amount", staticQrCode.getAmount())
                    .toJavaMap());
        } else {
            // A context exists only when the header is present and names a known org user. It
            // carries that user's organisation id into gatewayService.getGateways so the gateway
            // list can depend on the payer.
            LoginContext loginContext = Option.of(payerID)
                    .map(userDataModule::getOrgUser)
                    .flatMap(Option::of)
                    .map(OrgUser::getOrganisationId)
                    .map(it -> new LoginContext(payerID, "", it))
                    .getOrNull();
            // The wallet comes from the QR's account code. Every later lookup (organisation,
            // currency, account name, payment methods) depends on it.
            OrgWallet orgWallet = Option.of(staticQrCode)
                    .map(StaticQrCode::getAccountCode)
                    .flatMap(Option::of)
                    .map(organisationModule::getWalletByCode)
                    .flatMap(Option::of)
                    .getOrNull();
            // A disabled flag of 1 stops the flow with WALLET_NOT_ENABLED. A missing wallet or
            // flag defaults to 0 and does not stop it here.
            if (Option.of(orgWallet).map(OrgWallet::getDisabled).getOrElse(0) == 1) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.WALLET_NOT_ENABLED).toJavaMap());
            }
            Organisation organisation = Option.of(orgWallet)
                    .map(OrgWallet::getOrganisationId)
                    .map(organisationModule::getOrg)
                    .flatMap(Option::of)
                    .getOrNull();

            // True only when both X-APP-MM-VERSION and X-APP-MM-PLATFORM are non-blank. Only in
            // that case does an exceeded limit refuse the QR in this method.
            Boolean inMoneyMore = Option.of(request)
                    .map(it -> StringUtils.isNotBlank(it.getHeader("X-APP-MM-VERSION")) && StringUtils.isNotBlank(it.getHeader("X-APP-MM-PLATFORM")))
                    .getOrElse(false);

            // The QR's fixed amount counts as the current payment in the limit check. A QR with no
            // amount counts as zero, so only past payments decide.
            HashMap<String, Object> extraInfo = getExceedInfo(organisation, Option.of(staticQrCode).map(StaticQrCode::getAmount).getOrNull());
            if ((Boolean) extraInfo.get("exceed").getOrElse(false) && inMoneyMore) {
                return ResponseEntity.ok(ResCode
                        .generateMap(ResCode.UNVERIFIED_MERCHANT_EXCEED_LIMIT_TRANSACTION)
                        .toJavaMap()
                );
            } else {
                // The QR entity is turned into a map through Jackson, and wallet and organisation
                // details are overlaid on it. When staticQrCode is null the Option stays empty and
                // the fallback answer is QR_CODE_NOT_EXIST.
                return ResponseEntity.ok(
                        Option.of(staticQrCode)
                                .map(it -> HashMap.ofAll(objectMapper.convertValue(it, Map.class))
                                        .put("accountName", orgWallet.getAccountName())
                                        .put("qrName", Option.of(it.getName()).getOrElse(orgWallet.getAccountName()))
                                        .put("currency", CurrencyType.getEnumDescEng(orgWallet.getCurrency()))
                                        .put("parameters", new Gson().fromJson(staticQrCode.getParameters(), Map.class))
                                        .put("status", "Active")
                                        .put("referenceTemplate", StaticQrTemplate.builder()
                                                .referenceHint(staticQrCode.getReferenceHint())
                                                .particularsHint(staticQrCode.getParticularsHint())
                                                .codeHint(staticQrCode.getCodeHint())
                                                .codeRequired(staticQrCode.getCodeRequired())
                                                .referenceRequired(staticQrCode.getReferenceRequired())
                                                .particularsRequired(staticQrCode.getParticularsRequired())
                                                .build())
                                        .put("organisationStatus", Option.of(organisation).map(Organisation::getStatus).getOrElse(""))
                                        .put("organisationCode", Option.of(organisation).map(Organisation::getUrlCode).getOrElse(""))
                                        .put("gateways", List.ofAll(gatewayService.getGateways(loginContext, staticQrCode.getAccountCode(), "offline", InApp.NO.getId())).filter(i -> orgWallet.getCurrency() != CurrencyType.CNY.getId().intValue() || List.of("alipay", "wechat").contains(i.getName())).toJavaList())
                                        .put("rates", orgWallet.getCurrency() == CurrencyType.CNY.getId().intValue() ? null : List.ofAll(fxRateMapper.getFxRateByCondition(CurrencyType.getEnumDescEng(orgWallet.getCurrency()) + "CNY", PaymentType.getFlags(PaymentMethodUtils.getPaymentMethodSet(orgWallet.getPaymentMethod())), "offline")).filter(i -> !i.getSourceType().equalsIgnoreCase("POLIPAY")).toJavaList())
                                        .merge(extraInfo)
                                        .merge(ResCode.generateMap(ResCode.SUCCESS))
                        )
                                .map(HashMap::toJavaMap)
                                .getOrElse(ResCode.generateMap(ResCode.QR_CODE_NOT_EXIST).toJavaMap())
                );
            }
        }
    }

    /**
     * Serves a combined QR whose payment method is chosen from the payer's browser. The wechat
     * test needs "micromessenger" at an index above 0 and no "windowswechat", so the desktop
     * Windows client is treated as the Alipay path. The user-agent header is lowercased without a
     * null check.
     */
    @RequestMapping(value = "/combineqr/gatewaydata/{nonce}", method = RequestMethod.GET)
    public ResponseEntity<?> combineQrCode(@PathVariable("nonce") String nonce, HttpServletRequest request) throws MisaraException {
        String userAgent = request.getHeader("user-agent").toLowerCase();
        boolean wechat = userAgent.indexOf("micromessenger") > 0 && userAgent.indexOf("windowswechat") < 0;
        // the payer's app decides the gateway of a combined order
        TransactionOrderRedis combined = transactionNosql.getTransactionInfo(nonce);
        // An order stored with payment method "all" is rewritten to the concrete method and its
        // gateway code and saved under the same nonce before gatewaydata reads it. gatewaydata
        // picks its IPayment from that gateway. Orders already bound to a method are left as they
        // are.
        if (combined != null && "all".equalsIgnoreCase(combined.getPaymentMethod())) {
            PaymentType paymentType = wechat ? PaymentType.WECHAT : PaymentType.ALIPAY;
            combined.setPaymentMethod(paymentType.getFlag().toLowerCase());
            combined.setGateway(paymentType.getCode());
            transactionNosql.setTransactionInfo(nonce, combined);
        }
        if (wechat) {
            // Passing a null openID makes createTransactionWechat start the OAuth code redirect
            // before any order is created.
            return createTransactionWechat(request, nonce, null);
        } else {
            return createTransactionAli(request, nonce);
        }
    }


    /**
     * This is the query order interface.
     *
     * @param params: order id of the transaction to query
     * @return query order reponse
     */

    @RequestMapping(value = "/queryorder", method = RequestMethod.POST)
    public QueryOrderResponse queryOrder(@RequestBody QueryOrderRequest params) {
        QueryOrderResponse responseMerchantOrderData = new QueryOrderResponse();
        // Looks the order up by this service's own order id. The response reports the merchant's
        // customer order id back as orderId.
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(params.getOrderId());
        if (transactionOrder == null) {
            logger.error(LogBuilder.buildLogInfo("queryOrder", "OrderController", "transactionOrder is null", " order is : " + params.getOrderId()));
            responseMerchantOrderData.setCode(ResCode.ORDER_NOT_EXIST);
            return responseMerchantOrderData;
        } else {
            responseMerchantOrderData.setOrderId(transactionOrder.getCustomerOrderId());
            responseMerchantOrderData.setPayType(transactionOrder.getGateway());
            responseMerchantOrderData.setStatus(transactionOrder.getStatus());
            responseMerchantOrderData.setCurrency(transactionOrder.getCurrency());
            // Rounds the stored amount to two decimals half-up for display. For example 12.345
            // becomes "12.35" and 12.3 becomes "12.30".
            responseMerchantOrderData.setAmount(transactionOrder.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            PaymentType paymentType = PaymentType.getEnum(transactionOrder.getGateway());
            CurrencyType currencyType = CurrencyType.getEnum(transactionOrder.getCurrency());
            OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(transactionOrder.getAccountCode());
            // countMD5 works over the response as filled in so far, using the gateway type, the
            // currency and the wallet's currencyAdditional. The setters above therefore have to
            // run before this call.
            responseMerchantOrderData.countMD5(paymentType, currencyType, wallet.getCurrencyAdditional());
        }
        return responseMerchantOrderData;
    }

    /**
     * Accepts the static-pay form as a flat map of request parameters, copies it into an
     * AuthRequest and hands over to staticPay.
     */
    @RequestMapping(value = "/staticpay", method = RequestMethod.POST)
    ResponseEntity<?> staticPayPost(@RequestParam Map<String, String> body,
                                    HttpServletRequest httpServletRequest) throws MisaraException {
        AuthRequest input = new AuthRequest();
        input.setAmount(body.get("amount"));
        input.setIs_staticpay(body.get("is_staticpay"));
        input.setPayment_method(body.get("payment_method"));
        input.setReturn_url(body.get("return_url"));
        input.setUser_id(body.get("user_id"));
        input.setWallet_id(body.get("wallet_id"));
        // Joins the non-blank particulars, code and reference with single spaces and trims the
        // result. For example particulars "A1", a blank code and reference "INV9" give "A1 " + ""
        // + "INV9" = "A1 INV9".
        input.setMerchant_reference((
                (Option.of(body.get("particulars"))
                        .filter(StringUtils::isNotBlank)
                        .map(it -> it + " ")
                        .getOrElse(""))
                        +
                        (Option.of(body.get("code"))
                                .filter(StringUtils::isNotBlank)
                                .map(it -> it + " ")
                                .getOrElse(""))
                        +
                        (Option.of(body.get("reference"))
                                .filter(StringUtils::isNotBlank)
                                .getOrElse("")
                        )
        ).trim());
        // A placeholder address. dealWithRes replaces it with getClientIp on the request it
        // builds, so this value never reaches the stored order.
        input.setIp("127.0.0.1");
        // The wallet code doubles as the product name of a static payment.
        input.setProduct_name(body.get("wallet_id"));
        input.setCallback_url("");
        input.setBackPage_url(body.get("back_page_url"));
        input.setPay_currency(body.get("pay_currency"));
        input.setSource(body.get("source"));
        // An absent qr_code_id gives null, which skips the QR-usage recording in staticPay. A
        // value that is not a number throws NumberFormatException out of the handler.
        Integer qrCodeId = Option.of(body.get("qr_code_id"))
                .map(Integer::parseInt)
                .getOrNull();
        // The three reference parts are also passed on their own, so staticPay can store them
        // separately on the QR usage next to the joined merchant reference.
        return staticPay(input, httpServletRequest, qrCodeId,
                Option.of(body.get("reference"))
                        .filter(StringUtils::isNotBlank)
                        .getOrElse(""),
                Option.of(body.get("particulars"))
                        .filter(StringUtils::isNotBlank)
                        .getOrElse(""),
                Option.of(body.get("code"))
                        .filter(StringUtils::isNotBlank)
                        .getOrElse(""));
    }

    /**
     * Runs the static-QR checks (paid out, channel type, wallet amount limit, organisation limit,
     * user and permission), creates the nonce record through dealWithRes, ties the QR to that
     * nonce and then starts the gateway flow for alipay, wechat or polipay. Any other payment
     * method, or a failed dealWithRes, returns dealWithRes's response as it is.
     */
    private ResponseEntity<?> staticPay(AuthRequest input, HttpServletRequest httpServletRequest, Integer qrCodeId, String customerReference, String customerParticulars, String customerCode) throws MisaraException {
        // Logs the method, input, headers and raw body. Any exception here is swallowed, so a
        // failure to read the request cannot stop the payment.
        try {
            logger.info(httpServletRequest.getMethod() + " - " + input.toString());
            Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
            Map<String, String> headerMap = new java.util.HashMap<>();
            while (headerNames.hasMoreElements()) {
                String key = headerNames.nextElement();
                String value = httpServletRequest.getHeader(key);
                headerMap.put(key, value);
            }
            logger.info(headerMap.toString());
            String requestBody = IOUtils.toString(httpServletRequest.getReader());
            logger.info(requestBody);
        } catch (Exception ignored) {
        }

        try {
            StaticQrCode staticQrCode = staticQrCodeMapper.getOneById(qrCodeId);
            if (Boolean.TRUE == checkPaid(staticQrCode)) {
                HttpHeaders responseHeaders = new HttpHeaders();
                // Redirects to the result page instead of starting a payment. String.valueOf turns
                // a missing pay currency into the text "null" instead of throwing before it is
                // encoded.
                responseHeaders.setLocation(new URI(selfResultURL + "?amount=" + staticQrCode.getAmount() + "&currency=" + URLEncoder.encode(String.valueOf(input.getPay_currency()), "UTF-8") + "&status=paid"));
                return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
            }

            OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(input.getWallet_id());
            // When the configuration key exists, wallets whose account code sorts at or above its
            // value (plain String.compareTo) must list "offline" in their channel type. For
            // example a bound of "W100" covers "W200" but not "V900". Without the key this check
            // is skipped.
            if (Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM"))
                    .map(Configuration::getSvalue)
                    .map(it -> it.compareTo(orgWallet.getAccountCode()) <= 0)
                    .getOrElse(false) && !orgWallet.getChannelType().toLowerCase().contains("offline")) {
                logger.error("Create order failed. default wallet " + orgWallet.getAccountCode() + " is not for online");
                // Thrown on purpose to reach the NullPointerException handler below, which answers
                // WALLET_HAS_NOT_THIS_PERMISSION. A missing wallet reaches the same handler
                // through the null dereferences above.
                throw new NullPointerException("Wallet is not valid for this transaction");
            }
            // Only amounts strictly above the wallet limit are refused. With a limit of 500, an
            // amount of "500.00" passes and "500.01" returns WALLET_OVER_AMOUNT_LIMIT. No limit
            // means no check.
            if (Option.of(orgWallet.getAmountLimitation())
                    .map(it -> it.compareTo(new BigDecimal(input.getAmount())) < 0)
                    .getOrElse(false)) {
                AuthResponse response = new AuthResponse();
                response.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
            Organisation organisation = organisationModule.getOrg(orgWallet.getOrganisationId());
            // Unlike serializeQrCode, this check applies to every caller, not only the app with
            // the X-APP-MM headers, and counts the requested amount as the current payment.
            HashMap<String, Object> extraInfo = getExceedInfo(organisation, new BigDecimal(input.getAmount()));
            if ((Boolean) extraInfo.get("exceed").getOrElse(false)) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.setLocation(new URI(exceedLimitationUrl + "&exceed_limitation=true&amount=" + input.getAmount() + "&account_name=" + URLEncoder.encode(String.valueOf(orgWallet.getAccountName()), "UTF-8")));
                return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
            }
        } catch (NullPointerException ex) {
            AuthResponse response = new AuthResponse();
            response.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error("staticPay wallet limitation check failed.", ex);
            AuthResponse response = new AuthResponse();
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // The user code in the request must resolve to an org user who holds the StaticQRCODE
        // permission; otherwise the request is refused before any nonce is created.
        OrgUser orgUser = organisationModule.getOrgUserByCode(input.getUser_id());
        if (orgUser == null) {
            AuthResponse response = new AuthResponse();
            response.setCode(ResCode.USER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        if (!this.permissionModule.hasPermissionEx(orgUser, PermissionEnum.StaticQRCODE)) {
            AuthResponse response = new AuthResponse();
            response.setCode(ResCode.PERMISSION_AMOUNT_LIMITED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        ResponseEntity<?> responseEntity = null;
        try {
            // A URISyntaxException from dealWithRes is only printed, which leaves responseEntity
            // null and makes this method return null.
            responseEntity = dealWithRes(input, httpServletRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (responseEntity != null) {
            // dealWithRes can return a redirect with no body on the pricing-plan path, so a null
            // body is guarded below and that redirect is passed through unchanged.
            AuthResponse authResponse = (AuthResponse) responseEntity.getBody();
            // The QR use is recorded under the new nonce before the gateway step. gatewaydata
            // later calls updateUsed with the same nonce and the created order id, and then copies
            // the QR's references onto the order.
            if (qrCodeId != null && authResponse != null && StringUtils.isNotBlank(authResponse.getNonce())) {
                Option.of(staticQrCodeMapper.getOneById(qrCodeId))
                        .forEach(it -> staticQrCodeMapper
                                .useQrCode(authResponse.getNonce(), qrCodeId,
                                        customerParticulars, customerReference, customerCode, it.getPayerReference(), it.getMerchantReference()));
            }
            // Only a SUCCESS code continues straight into a gateway. The method match is
            // case-insensitive against the PaymentType flags.
            if (authResponse != null && authResponse.getCode() == ResCode.SUCCESS.getCode()) {
                if (PaymentType.ALIPAY.getFlag().equalsIgnoreCase(input.getPayment_method())) {
                    return createTransactionAli(httpServletRequest, authResponse.getNonce());
                } else if (PaymentType.WECHAT.getFlag().equalsIgnoreCase(input.getPayment_method())) {
                    return createTransactionWechat(httpServletRequest, authResponse.getNonce(), input.getOpen_id());
                } else if (PaymentType.POLIPAY.getFlag().equalsIgnoreCase(input.getPayment_method())) {
                    return createTransactionPoli(httpServletRequest, authResponse.getNonce());
                }
            }
            return responseEntity;
        } else {
            return null;
        }
    }

    /**
     * Only QR codes with a positive paymentLimitation are capped. The code counts as paid once its
     * paid count reaches the limit. For example a limit of 1 with one paid order gives true. A
     * null QR, a null limit or a limit of 0 gives false.
     */
    private boolean checkPaid(StaticQrCode staticQrCode) {
        return Option.of(staticQrCode)
                .map(StaticQrCode::getPaymentLimitation)
                .flatMap(Option::of)
                .filter(it -> it > 0)
                .map(it -> staticQrCodeMapper.getPaidCount(staticQrCode.getId()) >= it)
                .getOrElse(false);
    }

    /**
     * GET form of static pay with the same reference joining as the POST form. The request is then
     * handled by staticPay.
     */
    @RequestMapping(value = "/staticpay", method = RequestMethod.GET)
    ResponseEntity<?> StaticPayGet(HttpServletRequest httpServletRequest,
                                   @RequestParam(value = "amount", required = true) String amount,
                                   @RequestParam(value = "is_staticpay", required = true) String is_staticpay,
                                   @RequestParam(value = "payment_method", required = true) String payment_method,
                                   @RequestParam(value = "return_url", required = true) String return_url,
                                   @RequestParam(value = "user_id", required = true) String user_id,
                                   @RequestParam(value = "wallet_id", required = true) String wallet_id,
                                   @RequestParam(value = "reference", required = false) String reference,
                                   @RequestParam(value = "code", required = false) String code,
                                   @RequestParam(value = "particulars", required = false) String particulars,
                                   @RequestParam(value = "openId", required = false) String openId,
                                   @RequestParam(value = "qr_code_id", required = false) Integer qrCodeId,
                                   @RequestParam(value = "source", required = false) String source
    ) throws MisaraException, URISyntaxException {
        // pay_currency is left unset here, so dealWithRes falls back to the wallet's own currency.
        // back_page_url is also left unset.
        AuthRequest input = new AuthRequest();
        input.setAmount(amount);
        input.setIs_staticpay(is_staticpay);
        input.setPayment_method(payment_method);
        input.setReturn_url(return_url);
        input.setUser_id(user_id);
        input.setWallet_id(wallet_id);
        input.setMerchant_reference((
                (Option.of(particulars)
                        .filter(StringUtils::isNotBlank)
                        .map(it -> it + " ")
                        .getOrElse(""))
                        +
                        (Option.of(code)
                                .filter(StringUtils::isNotBlank)
                                .map(it -> it + " ")
                                .getOrElse(""))
                        +
                        (Option.of(reference)
                                .filter(StringUtils::isNotBlank)
                                .getOrElse("")
                        )
        ).trim());
        input.setIp("127.0.0.1");
        input.setProduct_name(wallet_id);
        input.setCallback_url("");
        input.setSource(source);
        return staticPay(input, httpServletRequest, qrCodeId,
                Option.of(reference)
                        .filter(StringUtils::isNotBlank)
                        .getOrElse(""),
                Option.of(particulars)
                        .filter(StringUtils::isNotBlank)
                        .getOrElse(""),
                Option.of(code)
                        .filter(StringUtils::isNotBlank)
                        .getOrElse(""));
    }


    /**
     * Runs gatewaydata for the nonce and redirects to the returned gateway_url. For polipay,
     * gatewaydata has already replaced that URL with the one returned by createOrder. Only the
     * HTTP status is checked, not the code in the body.
     */
    public ResponseEntity<?> createTransactionPoli(HttpServletRequest request, String nonceID) {
        RequestGatewayData param = new RequestGatewayData();
        param.setNonce(nonceID);
        ResponseEntity<?> responseGateWayEntity = gatewaydata(request, param);
        ResponseGateWayData responseGateWayBody = null;
        responseGateWayBody = (ResponseGateWayData) responseGateWayEntity.getBody();
        if (responseGateWayEntity.getStatusCode() != HttpStatus.OK) {
            // The error body is logged, and the same entity is returned as it is so the caller
            // sees gatewaydata's status and code.
            logger.error("creat order failed. errorCode:[{}], errorMessage:[{}]", responseGateWayBody.getCode(), responseGateWayBody.getMessage());
            return responseGateWayEntity;
        }
        try {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setLocation(new URI(responseGateWayBody.getGateway_url()));
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // A gateway URL that cannot be parsed as a URI ends the flow with 500 and no body.
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Creates the order through gatewaydata, then asks the gateway chosen by the stored gateway id
     * to create the remote order, and redirects the payer to the returned QR code URL. A non-zero
     * error code redirects to the error page. A null response or a bad URI yields 500.
     */
    private ResponseEntity<?> createTransactionAli(HttpServletRequest httpServletRequest,
                                                   String nonce)
            throws MisaraException {
        try {
            RequestGatewayData param = new RequestGatewayData();
            param.setNonce(nonce);
            ResponseEntity<?> responseGateWayEntity = gatewaydata(httpServletRequest, param);
            ResponseGateWayData responseGateWayBody = null;
            responseGateWayBody = (ResponseGateWayData) responseGateWayEntity.getBody();
            if (responseGateWayEntity.getStatusCode() != HttpStatus.OK) {
                logger.error("creat order failed. errorCode:[{}], errorMessage:[{}]", responseGateWayBody.getCode(), responseGateWayBody.getMessage());
                return responseGateWayEntity;
            }

            // The gateway id stored in the paydata, not the requested method name, selects the
            // IPayment implementation.
            IPayment payment = paymentFactory.getPaymentWay(responseGateWayBody.getPaydata().getGateway());
            IUnifiedOrderResponse response = payment.createOrder(responseGateWayBody.getGatewaydata(),
                    responseGateWayBody.getGateway_url(),
                    responseGateWayBody.getPaydata().getReturnUrl(),
                    responseGateWayBody.getPaydata().getCurrency());
            if (response != null) {
                if (response.getErrorCode() == 0) {
                    Gson gson = new Gson();
                    logger.info(gson.toJson(response));
                    HttpHeaders responseHeaders = new HttpHeaders();
                    responseHeaders.setLocation(new URI(response.getQrCodeUrl()));
                    return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);

                } else {
                    logger.error("error to create ali order, code: " + response.getErrorCode());
                    StringBuilder sb = new StringBuilder();
                    sb.append(misaraError);
                    sb.append("?message=");
                    sb.append(response.getErrorCode());
                    sb.append("&back_page_url=");
                    // The error page receives a fixed label as back_page_url, not a real URL, with
                    // the gateway error code as the message.
                    sb.append("gatewaydata_inapp_wechat");
                    HttpHeaders responseHeaders = new HttpHeaders();
                    responseHeaders.setLocation(new URI(sb.toString()));
                    return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
                }

            } else {
                logger.error("Got no response from alipay !!! nonce:" + nonce);
            }
        } catch (URISyntaxException e) {
            logger.error("gatewaydataInapp throw URISyntaxException exception. exception : [{}]", e.getMessage());
        }
        return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Works only inside the wechat in-app browser, using the same user-agent test as
     * combineQrCode. Any other agent, a missing user-agent header or an encoding or URI failure
     * yields 500. Without an openID it starts OAuth; with one it goes straight to
     * gatewaydataInappWechat.
     */
    private ResponseEntity<?> createTransactionWechat(HttpServletRequest httpServletRequest,
                                                      String nonce, String openID) {
        if (httpServletRequest.getHeader("user-agent") != null) {
            String userAgent = httpServletRequest.getHeader("user-agent").toLowerCase();
            if (userAgent.indexOf("micromessenger") > 0 && userAgent.indexOf("windowswechat") < 0) { // wechat
                try {
                    HttpHeaders responseHeaders = new HttpHeaders();
                    TransactionOrderRedis transactionOrderRedis = transactionNosql.getTransactionInfo(nonce);
                    // A missing nonce record answers 400 with empty headers, because there is no
                    // order to pay.
                    if (transactionOrderRedis == null) {
                        logger.error("gatewaydata_inapp request nonce [{}] not exist", nonce);
                        return new ResponseEntity<>(null, responseHeaders, HttpStatus.BAD_REQUEST);
                    }

                    if (openID == null) {
                        // Takes one character of the wallet's currencyAdditional at the position
                        // given by the WECHAT code, counting from one: substring(code - 1, code).
                        // The string must be strictly longer than the code, so a string exactly
                        // code characters long, a blank value or a missing wallet falls back to
                        // "0".
                        String paymentNo = Option.of(transactionOrderRedis.getAccountId())
                                .flatMap(it -> Option.of(orgWalletMapper.getOrgWalletByCode(it)))
                                .map(OrgWallet::getCurrencyAdditional)
                                .filter(StringUtils::isNotBlank)
                                .filter(it -> it.length() > PaymentType.WECHAT.getCode())
                                .map(it -> it.substring(PaymentType.WECHAT.getCode() - 1, PaymentType.WECHAT.getCode()))
                                .getOrElse("0");
                        // The app id depends on the order currency's id and on that one character,
                        // so wallets in the same currency can use different app ids.
                        String appId = payCompanyInfoMapper.getWechatPaymentAppId(
                                CurrencyType.getEnum(transactionOrderRedis.getCurrency()).getId(), paymentNo
                        );
                        // The backend callback URL and its nonce are encoded as one value, so the
                        // nonce survives as part of redirect_uri and does not become a parameter
                        // of the OAuth URL.
                        String returnUrl = URLEncoder.encode(backEndCodeURL + "?nonce=" + nonce, "UTF-8");
                        // snsapi_base asks only for the user's openid, without a consent page. The
                        // callback then receives a code, which gatewaydataInappWechat exchanges
                        // for the openid.
                        String url = wechatCodeURL + "?appid=" + appId + "&redirect_uri=" + returnUrl +
                                "&response_type=code&scope=snsapi_base&state=STATE&connect_redirect=1#wechat_redirect";
                        HttpHeaders responseWechatHeaders = new HttpHeaders();
                        responseWechatHeaders.setLocation(new URI(url));
                        return new ResponseEntity<>(null, responseWechatHeaders, HttpStatus.FOUND);
                    } else {
                        // With an openID already known, OAuth is skipped. Its code argument is
                        // null because it is needed only for the exchange.
                        return gatewaydataInappWechat(httpServletRequest, nonce, null, openID);
                    }

                } catch (UnsupportedEncodingException e) {
                    logger.error("gatewaydataInapp throw UnsupportedEncodingException exception. exception : [{}]", e.getMessage());
                } catch (URISyntaxException e) {
                    logger.error("gatewaydataInapp throw URISyntaxException exception. exception : [{}]", e.getMessage());
                }
            }
        }
        return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Turns a stored nonce into a persisted order and a gateway request. It checks the nonce, the
     * redis record and any order already saved, picks the IPayment by gateway id, copies the
     * record into a TransactionOrder, applies invoice review and margins, resolves company info,
     * inserts the order, marks any static QR as used, updates the send-money counters and, for
     * polipay, creates the remote order. Each outcome is an HTTP 200 whose body carries the
     * ResCode.
     */
    @RequestMapping(value = "/gatewaydata", method = RequestMethod.POST)
    public ResponseEntity<?> gatewaydata(HttpServletRequest httpRequest, @RequestBody RequestGatewayData params) {
        logger.info("gatewaydate request parameters : [{}]", params.toString());
        ResponseGateWayData responseGateWayBody = new ResponseGateWayData();
        String userAgent = null;
        if (httpRequest != null) {
            userAgent = httpRequest.getHeader("user-agent");      //获取用户代理
        }
        try {
            // get the transaction order from redis
            String nonceID = params.getNonce();
            // A blank nonce is refused before any store lookup with ORDER_PARAM_ERROR.
            if (StringUtils.isBlank(nonceID)) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "nonceID is null", ""));
                responseGateWayBody.setCode(ResCode.ORDER_PARAM_ERROR);
                return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
            }
            TransactionOrderRedis transactionOrder;
            transactionOrder = transactionNosql.getTransactionInfo(nonceID);
            if (transactionOrder != null) {
                // The in-app flag is set only on this in-memory copy, which is passed on to
                // getRequestPayData and returned as paydata. This method does not write it back to
                // transactionNosql.
                transactionOrder.setInMoneyMore(Option.of(httpRequest)
                        .map(it -> StringUtils.isNotBlank(it.getHeader("X-APP-MM-VERSION")) && StringUtils.isNotBlank(it.getHeader("X-APP-MM-PLATFORM")))
                        .getOrElse(false));
            }
            // With no redis record, the only thing left is to report the persisted order:
            // ORDER_STATUS_WAS_SUC for a success, ORDER_STATUS_NOT_SUCCESS for any other status,
            // ORDER_NOT_EXIST when there is none.
            if (transactionOrder == null) {
                TransactionOrder order = transactionOrderModule.getOrderByNonce(nonceID);
                if (order == null) {
                    logger.error(LogBuilder.buildLogInfo("pay", "PaymentController",
                            "transactionOrder is null", " nonceID is : " + nonceID));
                    responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST);
                    return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                } else {
                    if (order.getStatus() == TransactionStatus.success) {
                        responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
                    } else {
                        responseGateWayBody.setCode(ResCode.ORDER_STATUS_NOT_SUCCESS);
                    }
                    logger.info(responseGateWayBody.toString());
                    return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                }
            } else {
                // Even when the redis record still exists, a persisted order that already
                // succeeded stops here, so a successful nonce does not start a second payment.
                TransactionOrder order = transactionOrderModule.getOrderByNonce(nonceID);
                if (order != null && order.getStatus() == TransactionStatus.success) {
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
                    logger.info(responseGateWayBody.toString());
                    return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                }
            }

            // get payment method
            IPayment payment = paymentFactory.getPaymentWay(transactionOrder.getGateway());
            // A gateway id with no IPayment implementation answers GATEWAY_NOT_EXIST before
            // anything is written.
            if (payment == null) {
                logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payment is null",
                        " gateway is : " + transactionOrder.getGateway()));
                responseGateWayBody.setCode(ResCode.GATEWAY_NOT_EXIST);
                return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
            } else {
                if (userAgent != null) {
                    params.setUserAgent(userAgent.toLowerCase());
                }

                // The redis copy is marked pending before it is copied, so the MySQL row is
                // inserted as pending too.
                transactionOrder.setStatus(TransactionStatus.pending);
                transactionOrder.setOrgName(organisationModule.getOrgNameById(transactionOrder.getOrganisationId()));
                // The wallet is looked up only for its account name, which goes into the paydata
                // returned to the caller.
                OrgWallet orgWallet = organisationModule.getWalletByCode(transactionOrder.getAccountId());
                transactionOrder.setWalletName(orgWallet.getAccountName());

                TransactionOrder transactionOrderMysql = new TransactionOrder();
                // Copy common info to the mysql transaction
                transactionOrderMysql.setOrderId(transactionOrder.getOrderId());
                transactionOrderMysql.setNonce(transactionOrder.getNonce());
                transactionOrderMysql.setCreateDate(transactionOrder.getCreateDate());
                transactionOrderMysql.setPaymentMethod(transactionOrder.getPaymentMethod());
                transactionOrderMysql.setProductType(transactionOrder.getProductType());
                transactionOrderMysql.setCurrency(transactionOrder.getCurrency());
                transactionOrderMysql.setPayCurrency(transactionOrder.getPayCurrency());
                transactionOrderMysql.setOrganisationId(transactionOrder.getOrganisationId());
                transactionOrderMysql.setUserId(transactionOrder.getUserId());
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
                // These four values come from the request body and overwrite the ones copied from
                // redis above. A caller that does not send them leaves payAccountId, payOrgId and
                // payerName null on the row; payeeName is set only from the body.
                transactionOrderMysql.setPayAccountId(params.getPayAccountId());
                transactionOrderMysql.setPayOrgId(params.getPayOrgId());
                transactionOrderMysql.setPayeeName(params.getPayeeName());
                transactionOrderMysql.setPayerName(params.getPayerName());
                // The hosted type is stored as text in redis and parsed here. A non-numeric value
                // throws and ends in the FAIL answer of the catch below.
                transactionOrderMysql.setHostType(Integer.valueOf(transactionOrder.getHostedType()));
                transactionOrderMysql.setGoodsDetail(transactionOrder.getGoodsDetail());
                // Redis holds the amount multiplied by 100, and the row stores it divided back
                // with five decimals, half-up. For example 2083 becomes 20.83000 and 1234.567
                // becomes 12.34567.
                transactionOrderMysql.setAmount(transactionOrder.getAmount().divide(new BigDecimal(100),
                        5, BigDecimal.ROUND_HALF_UP));
                if (transactionOrder.getPaymentMethod().equalsIgnoreCase("polipay")) {
                    logger.info("copying payer id: " + transactionOrderMysql.getPayerId());
                    transactionOrderMysql.setPayerId(transactionOrderMysql.getPayerId());
                }
                // Currency Converter Info
                if (transactionOrder.isShifoushicnm() == true) {
                    // The CNY amount is a string scaled by 100 in redis, and it is divided back
                    // with six decimals. For example "10000" becomes 100.000000. A missing value
                    // stores zero.
                    transactionOrderMysql.setAmountCNY(Option.of(transactionOrder.getAmountCNY())
                            .map(BigDecimal::new)
                            .map(it -> it.divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP))
                            .getOrElse(BigDecimal.ZERO));
                }

                // setType
                transactionOrderMysql.setType(transactionOrder.getType());
                transactionOrderMysql.setInApp(transactionOrder.getInApp());
                transactionOrderMysql.setSource(transactionOrder.getSource());


                // Invoice orders default to completed verification. They switch to pending only
                // when the invoice did not come from the app and the organisation's reviewInvoice
                // is not false; BooleanUtils.isNotFalse treats null as true, so an unset flag also
                // means review.
                if (transactionOrder.getType().equals(TransactionTypeEnum.Invoice.getDesc())) {
                    transactionOrderMysql.setVerifyStatus(VerifyStatus.completed);
                    if (!this.isInvoiceFromApp(transactionOrder.getCustomerOrderId())) {
                        Organisation organisation = organisationModule.getOrg(transactionOrder.getOrganisationId());
                        if (BooleanUtils.isNotFalse(organisation.getReviewInvoice())) {
                            transactionOrderMysql.setVerifyStatus(VerifyStatus.pending);
                        }
                    }
                }


                // Margins are computed on both the MySQL row and the redis copy, each with its own
                // pay currency, before getRequestPayData and the insert see them. TopUp orders
                // skip margins entirely.
                if (!transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.TopUp.getDesc())) {
                    IMarginModule marginModule = marginFactory.getMarginModule(transactionOrder.getPaymentMethod());
                    marginModule.calcAmtFields(transactionOrderMysql, CurrencyType.getEnum(transactionOrderMysql.getPayCurrency()));
                    marginModule.calcAmtFields(transactionOrder, CurrencyType.getEnum(transactionOrder.getPayCurrency()));
                }
                // set gatewayData info
                IRequestPayData requestPayData = payment.getRequestPayData(transactionOrder, params);

                // A null pay payload is reported as ORDER_NOT_EXIST with the order id, before
                // anything is inserted.
                if (requestPayData == null) {
                    logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "requestPayData is null",
                            " transactionOrder is : " + transactionOrder));
                    responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST, transactionOrder.getOrderId());
                    return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                }

                // The currency is checked after the margin step but still before the insert, so an
                // unknown currency leaves nothing persisted.
                CurrencyType currencyType = CurrencyType.getEnum(transactionOrder.getCurrency());
                if (currencyType == null) {
                    logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "currencyType is null",
                            " currency is : " + transactionOrder.getCurrency()));
                    responseGateWayBody.setCode(ResCode.CURRENCY_NOT_EXIST, transactionOrder.getCurrency());
                    return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                }
                // createTransaction
                PaymentCompanyInfo payCompanyInfo = null;
                // alipay online/offline gateway info
                if (transactionOrder.getPaymentMethod() != null &&
                        "alipay".equalsIgnoreCase(transactionOrder.getPaymentMethod())) {
                    // Alipay has separate offline and online company configurations, chosen by
                    // TransactionUtils.isOfflineTxn for the order. Other gateways use the
                    // two-argument lookup by currency and wallet.
                    if (transactionOrder.getType() != null && TransactionUtils.isOfflineTxn(transactionOrder)) { //offline
                        payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.OFFLINE);
                    } else { // online
                        payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.ONLINE);
                    }
                } else {
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId());
                }

                if (payCompanyInfo == null) {
                    logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payCompanyInfo is null",
                            " currencyType is : " + currencyType));
                    responseGateWayBody.setCode(ResCode.PAY_COMPANY_NOT_EXIST, transactionOrder.getCurrency());
                    return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                }

                // The insert is the first write of this method. If it fails, the QR is not marked
                // used and the counters are not touched.
                if (!transactionOrderModule.addOrder(transactionOrderMysql)) {
                    logger.error(LogBuilder.buildLogInfo(transactionOrderMysql.toString(), "PaymentController",
                            "insert into transaction order error", "it should return 1, means insert one item"));
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_UP_FAIL);
                    return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                }
                // set static qr code used
                staticQrCodeMapper.updateUsed(transactionOrder.getNonce(), transactionOrder.getOrderId());
                // Once the QR row is tied to the order id, its payer and merchant references are
                // copied onto that order.
                Option.of(staticQrCodeMapper.getOneByOrderId(transactionOrder.getOrderId()))
                        .forEach(it ->
                                staticQrCodeMapper.updateMerchantReference(transactionOrder.getOrderId(),
                                        it.getPayerReference(), it.getMerchantReference())
                        );

                if (transactionOrder.getPaymentMethod() != null &&
                        "wechat".equalsIgnoreCase(transactionOrder.getPaymentMethod())) {
                    // The wechat private key from company info travels in the paydata so the
                    // wechat caller can sign. A missing key throws and ends in the FAIL answer.
                    transactionOrder.setWechatKey(payCompanyInfo.getAttributeMap().get("private_key").toString());
                }
                // The redis amount is rebuilt from the five-decimal row amount, so both agree on
                // rounding. For example 1234.5678 gives 12.34568 on the row and 1234.56800 here.
                if (TransactionTypeEnum.SpotPay.getDesc().equalsIgnoreCase(transactionOrder.getType())) {
                    // handle spot pay amount, Mysql was saved with fractional part, Redis sets an integer
                    transactionOrder.setAmount(transactionOrderMysql.getAmount().multiply(new BigDecimal(100)));
                }

                responseGateWayBody.setCode(ResCode.SUCCESS);
                responseGateWayBody.setGatewaydata(requestPayData);
                responseGateWayBody.setPaydata(transactionOrder);
                // The gateway URL comes from the company info attribute "gatewayurl". For polipay
                // it is replaced below by the URL the remote order returns.
                responseGateWayBody.setGateway_url(payCompanyInfo.getAttributeMap().get("gatewayurl").toString());

                // The lock on the shared module instance serialises the read, add and write of
                // both counters for requests in this process. The amount added is longValue() of
                // the ×100 value, so a fraction is dropped: 1234.9 adds 1234.
                synchronized (noSqlServiceModule) {
                Long userDailyMoney = noSqlServiceModule.getDailySendMoney(transactionOrder.getOrganisationId());
                Long userTotalMoney = noSqlServiceModule.getTotalSendMoney(transactionOrder.getOrganisationId());

                userDailyMoney += transactionOrder.getAmount().longValue();
                userTotalMoney += transactionOrder.getAmount().longValue();
                noSqlServiceModule.setDailySendMoney(transactionOrder.getOrganisationId(), userDailyMoney);
                noSqlServiceModule.setTotalSendMoney(transactionOrder.getOrganisationId(), userTotalMoney);
                }
                Gson gson = new Gson();
                logger.info("paydate : [{}]", gson.toJson(responseGateWayBody));

                // Polipay orders are created remotely inside this call. A successful response with
                // a URL replaces gateway_url; otherwise the code becomes FAIL with the gateway's
                // error message, still with HTTP 200.
                if (PaymentType.POLIPAY.getFlag().equalsIgnoreCase(transactionOrder.getPaymentMethod())) {
                    ResponsePoliPayBody response = (ResponsePoliPayBody) payment.createOrder(responseGateWayBody.getGatewaydata(),
                            responseGateWayBody.getGateway_url(),
                            responseGateWayBody.getPaydata().getReturnUrl(),
                            responseGateWayBody.getPaydata().getCurrency());
                    logger.info("polipay: [{}]", gson.toJson(response));
                    if (response.getUrl() != null && response.getSuccess()) {
                        responseGateWayBody.setGateway_url(response.getUrl());
                        return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                    } else {
                        responseGateWayBody.setCode(ResCode.FAIL);
                        responseGateWayBody.setMessage(response.getErrorMessage());
                        return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                    }
                } else {
                    return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
                }
            }
        } catch (Exception e) {
            // Any exception in the flow, including NullPointerException and NumberFormatException,
            // is logged and turned into a FAIL code with HTTP 200, so callers that check only the
            // HTTP status see success.
            logger.error("PaymentController.gatewaydata cause exception. ", e);
            e.printStackTrace();
            responseGateWayBody.setCode(ResCode.FAIL);
            return new ResponseEntity<>(responseGateWayBody, HttpStatus.OK);
        }
    }

    /**
     * Entry point for the OAuth callback, or for a call that already has an openid. It resolves
     * the openid, stores it in the nonce record, runs gatewaydata, creates the wechat order and
     * redirects to the v3 frontend with the payment parameters, or to the error page with the
     * gateway code.
     */
    @RequestMapping(value = "/gatewaydata_inapp_wechat", method = RequestMethod.GET)
    public ResponseEntity<?> gatewaydataInappWechat(HttpServletRequest request,
                                                    @RequestParam(value = "nonce", required = true) String nonce,
                                                    @RequestParam(value = "code", required = false) String code,
                                                    @RequestParam(value = "openid", required = false) String openid) {
        logger.info("gatewaydata_inapp parameters: nonce:[{}], code:[{}]", nonce, code);
        // The default target is the v3 frontend followed by "/" and the nonce. It is used when the
        // nonce record is missing.
        StringBuilder url = new StringBuilder();
        url.append(frontendURLV3);
        url.append("/");
        url.append(nonce);
        HttpHeaders responseHeaders = new HttpHeaders();
        try {
            TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(nonce);
            if (transactionOrder == null) {
                logger.error(LogBuilder.buildLogInfo("gatewaydata_inapp", "PaymentController",
                        "transactionOrder is null", " nonceID and code are : " + nonce + "|" + code));
                responseHeaders.setLocation(new URI(url.toString()));
                return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
            }
            WechatPayment wechatPayment = (WechatPayment) paymentFactory.getPaymentWay(PaymentType.WECHAT);
            OrgWallet orgWallet = organisationModule.getWalletByCode(transactionOrder.getAccountId());
            // A CNY wallet uses its organisation's primary currency to select the wechat company
            // configuration; other wallets use their own currency.
            CurrencyType currencyType = CurrencyType.getEnum(orgWallet.getCurrency());
            if (currencyType == CurrencyType.CNY) {
                Organisation organisation = organisationModule.getOrg(transactionOrder.getOrganisationId());
                currencyType = CurrencyType.getEnum(organisation.getPrimaryCurrencyId());
            }
            // The company info comes from the in-memory Cache keyed by gateway, currency and the
            // wallet's currencyAdditional, not from the database lookup used in gatewaydata.
            PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.WECHAT,
                    currencyType,
                    orgWallet.getCurrencyAdditional());
            String appId = paymentCompanyInfo.getAttributeMap().get("appid").toString();
            String private_key = paymentCompanyInfo.getAttributeMap().get("private_key").toString();
            paymentCompanyInfo.getAttributeMap().get("secret_key").toString();
            String openId = openid;
            if (openid == null) {
                // Without an openid, the OAuth code is exchanged for one using the app id and the
                // secret_key attribute.
                openId = wechatPayment.getWechatOpenId(code, appId, paymentCompanyInfo.getAttributeMap().get("secret_key").toString());
            }
            transactionOrder.setOpenID(openId);
            // The openid has to be in the stored record before gatewaydata runs, because
            // gatewaydata rereads the record from transactionNosql and builds the pay payload from
            // it. A failed write is only logged.
            if (false == transactionNosql.setTransactionInfo(nonce, transactionOrder)) {
                logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "insert into transaction order error", "it should return 1, means insert one item"));
            }

            RequestGatewayData param = new RequestGatewayData();
            param.setNonce(nonce);
            ResponseEntity<?> responseGateWayEntity = gatewaydata(request, param);
            ResponseGateWayData responseGateWayBody = null;
            responseGateWayBody = (ResponseGateWayData) responseGateWayEntity.getBody();
            if (responseGateWayEntity.getStatusCode() != HttpStatus.OK) {
                logger.error("create order failed. errorCode:[{}], errorMessage:[{}]", responseGateWayBody.getCode(), responseGateWayBody.getMessage());
                return responseGateWayEntity;
            }
            // The cast holds only when the stored gateway is wechat, because it assumes
            // gatewaydata built WechatRequestData.
            WechatRequestData requestData = (WechatRequestData) responseGateWayBody.getGatewaydata();

            IUnifiedOrderResponse response = wechatPayment.createOrder(responseGateWayBody.getGatewaydata(),
                    responseGateWayBody.getGateway_url(),
                    responseGateWayBody.getPaydata().getReturnUrl(),
                    responseGateWayBody.getPaydata().getCurrency());
            if (response != null) {
                if (response.getErrorCode() == 0) {
                    logger.info(response.toString());
                    StringBuilder sb = new StringBuilder();
                    sb.append(frontendURLV3);
                    sb.append("?orderId=");
                    sb.append(responseGateWayBody.getPaydata().getOrderId());
                    sb.append("&createDate=");
                    // Only createDate, customerOrderId and accountName are URL-encoded. The other
                    // values, including returnUrl, are appended as they are.
                    sb.append(URLEncoder.encode(responseGateWayBody.getPaydata().getCreateDate(), "UTF-8"));
                    sb.append("&amount=");
                    sb.append(responseGateWayBody.getPaydata().getAmount());
                    sb.append("&currency=");
                    sb.append(responseGateWayBody.getPaydata().getCurrency());
                    sb.append("&customerOrderId=");
                    sb.append(URLEncoder.encode(responseGateWayBody.getPaydata().getCustomerOrderId(), "UTF-8"));
                    sb.append("&appId=");
                    sb.append(appId);
                    sb.append("&returnUrl=");
                    sb.append(transactionOrder.getReturnUrl());
                    sb.append("&accountName=");
                    sb.append(URLEncoder.encode(orgWallet.getAccountName(), "utf-8"));
                    // APP and JSAPI trade types add the parameters the client-side payment call
                    // needs. paySign is the uppercase MD5 of appId, nonceStr, package, signType
                    // and timeStamp in ascending name order, with the private key appended last as
                    // key.
                    if (requestData.getTrade_type().equalsIgnoreCase("APP") || requestData.getTrade_type().equalsIgnoreCase("JSAPI")) {
                        // The timestamp is in whole seconds, and the same value goes both into the
                        // URL and into the signed string, so the two always match.
                        Long second = UTCTime.getUTCMillis() / 1000;
                        StringBuilder sbMD5 = new StringBuilder();
                        WechatAppCreateOrderResponse wechatAppCreateOrderResponse = (WechatAppCreateOrderResponse) response;
                        sb.append("&timeStamp=");
                        sb.append(second.toString());
                        sb.append("&nonceStr=");
                        sb.append(wechatAppCreateOrderResponse.getNoncestr());
                        sb.append("&package=");
                        sb.append("prepay_id=" + wechatAppCreateOrderResponse.getPrepayid());
                        sbMD5.append("appId=").append(appId);
                        sbMD5.append("&nonceStr=").append(wechatAppCreateOrderResponse.getNoncestr());
                        sbMD5.append("&package=").append("prepay_id=" + wechatAppCreateOrderResponse.getPrepayid());
                        sbMD5.append("&signType=").append("MD5");
                        sbMD5.append("&timeStamp=").append(second.toString());
                        sbMD5.append("&key=").append(private_key);
                        sb.append("&paySign=").append(miniAppService.getMD5(sbMD5.toString()).toUpperCase());
                    }
                    // signType=MD5 is added for every trade type, even when no paySign was
                    // computed.
                    sb.append("&signType=");
                    sb.append("MD5");
                    sb.append("&openId=");
                    sb.append(openId);
                    sb.append("&backPageUrl=");
                    sb.append(responseGateWayBody.getPaydata().getBackPageUrl());
                    sb.append("&accountCode=");
                    sb.append(responseGateWayBody.getPaydata().getAccountId());
                    logger.info(sb.toString());
                    responseHeaders.setLocation(new URI(sb.toString()));
                    return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(misaraError);
                    sb.append("?message=");
                    sb.append(response.getErrorCode());
                    sb.append("&back_page_url=");
                    sb.append("gatewaydata_inapp_wechat");
                    responseHeaders.setLocation(new URI(sb.toString()));
                    return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
                }
            }
        } catch (URISyntaxException e) {
            logger.error("gatewaydataInapp throw URISyntaxException exception. exception : [{}]", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
    }

    /**
     * Each id takes the next auto-increment value from the nosql store. Online-bank orders also
     * embed the wallet's payease number and pass true for that mode; all other methods pass null
     * and false.
     */
    private String generateOrderId(AuthRequest authRequest,
                                   String env) {
        String autoIncrementId = noSqlServiceModule.getAutoIncrementOrderID();
        // get the payease no by wallet Id
        if (authRequest.getPayment_method().equalsIgnoreCase("onlineBank")) {
            String payeaseNo = walletPayEaseModule.getPayeaseNoByAccountCode(authRequest.getWallet_id());
            return GenerateTransactionOrderId.getTransactionOrderId(payeaseNo,
                    true, autoIncrementId, env);
        } else {
            return GenerateTransactionOrderId.getTransactionOrderId(null,
                    false, autoIncrementId, env);
        }
    }

    /**
     * Client ip of the request, taking the first X-FORWARDED-FOR entry when present.
     */
    private String getClientIp(HttpServletRequest httpServletRequest) {
        if (httpServletRequest == null) {
            return "127.0.0.1";
        }
        String clientIp = httpServletRequest.getRemoteAddr();
        String xForwardedFor = httpServletRequest.getHeader("X-FORWARDED-FOR");
        if (StringUtils.isNotBlank(xForwardedFor)) {
            String[] ipArr = xForwardedFor.split(",");
            clientIp = ipArr[0];
        }
        return clientIp.trim();
    }


    /**
     * MiniAppPay orders always pass. Wechat orders whose source is the iOS or Android description
     * pass only when the wallet has a non-blank subAppid. Every other combination passes.
     */
    private boolean checkSubAppid(AuthRequest authRequest,
                                  AccountOrganisationUser orgWallet) {
        if (authRequest.getProduct_type() != null &&
                authRequest.getProduct_type().equalsIgnoreCase("MiniAppPay")) {
            return true;
        }
        // an app order, need to check the wechat payment subAppId info
        if (authRequest.getSource() != null && (authRequest.getSource().equals(TransactionSourceEnum.IOS.getDesc()) ||
                authRequest.getSource().equals(TransactionSourceEnum.ANDROID.getDesc())) &&
                authRequest.getPayment_method().equalsIgnoreCase("wechat")) {
            if (StringUtils.isBlank(orgWallet.getSubAppid())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only Invoice product types are checked, using the merchant reference as the invoice id. Both
     * amounts are set to scale 5 without rounding, so "10.5" equals 10.50000, while an input with
     * more than five decimals throws ArithmeticException, which the catch turns into false. A
     * missing invoice also gives false.
     */
    private Boolean checkInvoiceAmount(AuthRequest authRequest) {
        try {
            if (authRequest.getProduct_type() != null &&
                    authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
                BigDecimal amount = new BigDecimal(authRequest.getAmount()).setScale(5);
                Invoice invoice = invoiceMapper.findOne(authRequest.getMerchant_reference());
                if (invoice != null) {
                    BigDecimal invoiceAmount = invoice.getAmount().setScale(5);
                    if (amount.compareTo(invoiceAmount) != 0) {
                        logger.warn("Invoice amount : [{}], input amount : [{}]",
                                invoiceAmount, amount);
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    logger.error("Invoice not exist, invoice id: " + authRequest.getMerchant_reference());
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("Query invoice record failed.", e);
            return false;
        }
        return true;
    }

    /**
     * Onboarding below TRIL_PASS is refused. Between TRIL_PASS and FULL_PASS, the trial total plus
     * this amount must stay below TRANSACTION_TRIAL_AMOUNT: with a cap of 1000 and a total of 900,
     * an amount of 99.99 passes and 100 is refused. A null total lets the payment through.
     * FULL_PASS and above always succeed.
     */
    private ResCode statusVerification(AccountOrganisationUser orgWallet,
                                       BigDecimal amount) {
        OrgOnBoard orgOnBoard = organisationModule.getOnBoardData(orgWallet.getMerhantId());
        if (orgOnBoard == null || orgOnBoard.getStep() < OrgOnBoard.OnBoardStatus.TRIL_PASS.getCode()) {
            logger.error(LogBuilder
                    .buildLogInfo("dealWithRes", "AuthController", "The OnBoard is not verified.",
                            "The OnBoard is not verified.: "));
            return ResCode.ORGANISATION_VERIFY_STATUS_ERROR;
        } else {
            if (orgOnBoard.getStep() < OrgOnBoard.OnBoardStatus.FULL_PASS.getCode()) {
                // get transaction total amount
                BigDecimal total = transactionOrderModule.getTotalTrialAmount(orgWallet.getAccountCode());
                if (total != null && total.add(amount).compareTo(new BigDecimal(TRANSACTION_TRIAL_AMOUNT)) >= 0) {
                    logger.error("trial amount check, total:{}, amount:{}, greater than 1000", total, amount);
                    return ResCode.TRIAL_AMOUNT_MAX;
                } else {
                    return ResCode.SUCCESS;
                }
            } else {
                return ResCode.SUCCESS;
            }
        }
    }

    /**
     * Rates are looked up for the pair formed by the primary currency plus "CNY". Spot pay, static
     * pay and invoices use the offline rate; everything else uses the online rate.
     * PaymentType.valueOf throws IllegalArgumentException for a method that is not a PaymentType
     * constant.
     */
    private FxRate getFxRate(AuthRequest authRequest, String primaryCcy) {
        String fxName = primaryCcy + "CNY";
        PaymentType pwType = PaymentType.valueOf(authRequest.getPayment_method().toUpperCase());
        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else if (authRequest.getProduct_type() != null &&
                authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "online");
        }
    }

    /**
     * Passes only when the gateway exists, is enabled, and its id appears in the wallet's
     * comma-separated paymentMethod list. For example "1,3" with id 3 gives true. The parts are
     * not trimmed, so "1, 3" holds " 3" and no match for 3.
     */
    private boolean checkPaymentMethod(PaymentGateway paymentGateway, String walletId) {
        if (paymentGateway != null && paymentGateway.isEnabled()) {
            String walletPaymentMethod = organisationModule.getUserWallet(walletId).getPaymentMethod();
            if (StringUtils.isBlank(walletPaymentMethod)) {
                return false;
            }
            Set<String> paymentMethodSet = new HashSet<>(Arrays.asList(walletPaymentMethod.split(",")));
            if (!paymentMethodSet.contains(String.valueOf(paymentGateway.getId()))) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the plan with the same offline and online split as getFxRate. Offline cases are always
     * priced as not in-app. Online requests use the inApp flag, which dealWithRes derives from a
     * non-blank X-USER-ID header.
     */
    private boolean isPricingPlanActive(AuthRequest authRequest,
                                        Integer orgId,
                                        String currency,
                                        String customerCcy,
                                        Boolean inApp,
                                        String walletId) throws MisaraException {
        PricingPlanObj pricingPlan = null;
        // Only Boolean.TRUE maps to InApp.YES; false and null both map to InApp.NO.
        InApp theInApp = Option.of(inApp).filter(it -> it.equals(true)).map(it -> InApp.YES).getOrElse(InApp.NO);
        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(),
                    currency, "offline",
                    customerCcy, InApp.NO, walletId);
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(),
                    currency, "offline",
                    customerCcy, InApp.NO, walletId);
        } else if (authRequest.getProduct_type() != null &&
                authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(),
                    currency, "offline",
                    customerCcy, InApp.NO, walletId);
        } else {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(),
                    currency, "online",
                    customerCcy, theInApp, walletId);
        }
        return pricingPlan.getIsActive();
    }

    /**
     * The merchant-hosted type wins first. Otherwise iOS or Android sources get the app order URL
     * for wechat and the gatewaydata URL for other methods, and all other sources get the wechat
     * frontend or the general frontend.
     */
    private String getHostUrl(AuthRequest authRequest) {
        String hostUrl = "";
        if (authRequest.getHost_type() != null && authRequest.getHost_type().equals(PaymentHostedType.MERCHANT_HOSTED.getCode())) {
            hostUrl = gatewayDataMerchantHostedUrl;
        } else {
            if (authRequest.getSource() != null &&
                    (authRequest.getSource().equals(TransactionSourceEnum.IOS.getDesc()) ||
                            authRequest.getSource().equals(TransactionSourceEnum.ANDROID.getDesc()))) {
                if (authRequest.getPayment_method().equalsIgnoreCase("wechat")) {
                    hostUrl = wechatAppOrderUrl;
                } else {
                    hostUrl = gatewaydataURL;
                }
            } else {
                if (authRequest.getPayment_method().equalsIgnoreCase("wechat")) {
                    hostUrl = wechatFrontendURL;
                } else {
                    hostUrl = frontendURL;
                }
            }
        }
        return hostUrl;
    }


    /**
     * Validates a payment request and stores it under a new nonce, answering with the nonce, host
     * URL and an HMAC signature. It carries no request mapping here and is called from staticPay.
     * Most failures return an AuthResponse code with HTTP 200; a disabled pricing plan instead
     * redirects to the error page.
     */
    public ResponseEntity<?> dealWithRes(@RequestBody AuthRequest input, HttpServletRequest httpServletRequest) throws MisaraException, URISyntaxException {
        AuthResponse authResponse = new AuthResponse();
        logger.info("transaction post data : [{}]", input.toString());
        // Failed input validation answers FIELDS_MISSING, with a message that also covers
        // references that are too long.
        if (!input.checkData()) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "input id null or some keys items are null", "input is : " + input));
            authResponse.setCode(ResCode.FIELDS_MISSING);
            authResponse.setMessage(ResCode.FIELDS_MISSING.getFlag() + " or reference info too long");
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // A null amount counts as zero and, like any non-positive amount, is refused with
        // ORDER_PARAM_ERROR. A non-numeric amount throws from the BigDecimal constructor.
        BigDecimal inputAmount = Option.of(input.getAmount()).map(it -> new BigDecimal(it)).getOrElse(BigDecimal.ZERO);
        if (inputAmount.compareTo(BigDecimal.ZERO) <= 0) {
            authResponse.setCode(ResCode.ORDER_PARAM_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // generate orderID
        String orderId = generateOrderId(input, SYSTEM_ENV);

        // The wallet must belong to the given user code. A failed lookup is reported as
        // CURRENCY_NOT_EXIST, not as a missing user.
        AccountOrganisationUser orgWallet = accountModule.getOrgAccount(input.getUser_id(), input.getWallet_id());
        if (orgWallet == null) {
            logger.error("dealWithRes|AuthController|Wrong account info|request account userId:[{}], walletId:[{}] : ",
                    input.getUser_id(), input.getWallet_id());
            authResponse.setCode(ResCode.CURRENCY_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // check wallet active
        if (orgWallet.getActive() != Constants.WalletConfig.WALLET_TRANSACTION_ACTIVE) {
            // Only wallets whose active flag equals WALLET_TRANSACTION_ACTIVE may take payments.
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController",
                    "wallet not support transaction", "wallet id: " + orgWallet.getAccountCode()));
            authResponse.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }
        // The same strict above-limit test as in staticPay, applied again because dealWithRes can
        // be reached without it.
        if (Option.of(orgWallet.getAmountLimitation())
                .map(it -> it.compareTo(new BigDecimal(input.getAmount())) < 0)
                .getOrElse(false)) {
            authResponse.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        //create new authRequest for the gateway based on some conditions, avoid the modify of the original object.
        AuthRequest authRequest = new AuthRequest();
        // A blank pay currency falls back to the English code of the wallet's currency, so the CNY
        // conversion below depends on what the caller sent.
        authRequest.setPay_currency(input.getPay_currency());
        if (StringUtils.isBlank(authRequest.getPay_currency())) {
            authRequest.setPay_currency(CurrencyType.getEnum(orgWallet.getCurrency()).getDescEng());
        }
        authRequest.setAmount(input.getAmount());
        authRequest.setCoupons(input.getCoupons());
        authRequest.setUser_id(input.getUser_id());
        if (input.getMerchant_reference() != null) {
            authRequest.setMerchant_reference(input.getMerchant_reference());
        } else {
            authRequest.setMerchant_reference("");
        }
        authRequest.setPayment_method(input.getPayment_method());
        authRequest.setVersion(input.getVersion());
        // The stored IP comes from the request headers and ignores whatever the input carried.
        authRequest.setIp(getClientIp(httpServletRequest));
        authRequest.setProduct_name(input.getProduct_name());
        authRequest.setCallback_url(input.getCallback_url());
        if (StringUtils.isEmpty(input.getReturn_url())) {
            authRequest.setReturn_url("");
        } else {
            authRequest.setReturn_url(input.getReturn_url());
        }
        authRequest.setBackPage_url(input.getBackPage_url());
        authRequest.setPresent_qr(input.getPresent_qr());
        // set wallet id for input
        authRequest.setWallet_id(input.getWallet_id());
        if (input.getProduct_type() != null) {
            authRequest.setProduct_type(input.getProduct_type());
        }
        // Invoice payments always present a QR, whatever the caller asked for.
        if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            authRequest.setPresent_qr("1");
        }

        // set the app from input
        authRequest.setSource(TransactionSourceEnum.getSource(input.getSource()));

        // A correct wallet, user info get, then get the goods_detail for the transaction
        try {
            // get the default data here
            if (input.getPayment_method().equalsIgnoreCase(PaymentType.WECHAT.getFlag().toLowerCase())) {
                // The wechat goods detail is a fixed template whose placeholder is replaced by the
                // wallet's wechat MCC code, else its general MCC code, else an empty string. Other
                // methods pass the caller's goods detail through unchanged.
                String strGoodDetail = "{\"goods_detail\":[{\"wxpay_goods_id\":\"MCC_CODE\"}]}"
                        .replace("MCC_CODE", Option.of(orgWallet.getWechatMccCode()).getOrElse(Option.of(orgWallet.getMccCode()).getOrElse("")));
                authRequest.setGoods_detail(strGoodDetail);
            } else {
                authRequest.setGoods_detail(input.getGoods_detail());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        authRequest.setBank_id(input.getBank_id());
        authRequest.setId_name(input.getId_name());
        authRequest.setId_number(input.getId_number());

        // is_spot_pay creation
        if (input.getIs_spotpay() != null) {
            authRequest.setIs_spotpay(input.getIs_spotpay());
        }

        // is_staticpay creation
        if (input.getIs_staticpay() != null) {
            authRequest.setIs_staticpay(input.getIs_staticpay());
        }

        // host_type, frontend is default for empty
        if (StringUtils.isNotBlank(input.getHost_type())) {
            // Host type "1" forces spot pay and clears static pay, so such requests get the
            // SpotPay type, offline pricing and offline FX rates further down.
            authRequest.setHost_type(input.getHost_type());
            if (authRequest.getHost_type().equals("1")) {
                authRequest.setIs_spotpay("1");
                authRequest.setIs_staticpay(null);
            }
        } else {
            authRequest.setHost_type(PaymentHostedType.MISARA_HOSTED.getCode());
        }

        // The item string is built after the host-type adjustments but before "onlineBank" is
        // renamed to "payease", so the signature and the nonce derived from it cover the method
        // name as the caller sent it.
        String mess = authRequest.createItemString();

        if (input.getPayment_method().equalsIgnoreCase("onlineBank")) {
            authRequest.setPayment_method("payease");
        }

        // The method name, after the onlineBank rename, must match a GatewayEnum entry; otherwise
        // the answer is GATEWAY_NOT_EXIST.
        if (null == GatewayEnum.getEnum(authRequest.getPayment_method())) {
            logger.error(LogBuilder.buildLogInfo("pay", "PaymentController", "payment is null", " gateway is : " + authRequest.getPayment_method()));
            authResponse.setCode(ResCode.GATEWAY_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        if (!this.checkSubAppid(authRequest, orgWallet)) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController",
                    "No SubAppid for App Wechat payment", "merchant code is : " + authRequest.getUser_id()));
            authResponse.setCode(ResCode.SUBAPPID_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // A null key covers unknown, disabled and inactive users alike, all answered with
        // APIKEY_ERROR.
        String merKey = userDataModule.getMerchantAPIKey(authRequest.getUser_id());
        if (merKey == null) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController",
                    "Can not find out corresponding key for the user code or user is disabled or user is not activity",
                    "merchant code is : " + authRequest.getUser_id()));
            authResponse.setCode(ResCode.APIKEY_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);

        }

        // The HMAC-SHA256 of the item string under the merchant key becomes the seed of the nonce
        // below, so the nonce is tied to both the request content and the key.
        String signature = Sha256.hmacDigest(mess, merKey, "HmacSHA256");
        String signForApp = "(\\w+)\\.(\\w+)\\.(\\w+)";
        Pattern.compile(signForApp);

        // The user must also be bound to this wallet with transactions enabled, beyond owning it
        // through getOrgAccount.
        if (!accountModule.isUserBindToEnableWallet(authRequest.getUser_id(), orgWallet.getAccountCode())) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController",
                    "user can not use this wallet for transaction", "wallet account is : " + orgWallet.getAccountCode()));
            authResponse.setCode(ResCode.WALLET_NOT_ASSIGN_TO_USER);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        PaymentGateway paymentGateway;
        // The gateway row is found by method name. Its id is matched against the wallet's methods,
        // and later becomes the gateway stored on the order.
        paymentGateway = gateWayDataModule.getPaymentIdByGateway(authRequest.getPayment_method());


        // A missing or disabled gateway, or one not enabled on the wallet, answers
        // PAY_METHOD_NOT_EXIST.
        if (!checkPaymentMethod(paymentGateway, orgWallet.getAccountCode())) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController",
                    "Wrong payType from merchant or payment method is not enabled",
                    "payment method is : " + authRequest.getPayment_method()));
            authResponse.setCode(ResCode.PAY_METHOD_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // check invoice amount
        if (!this.checkInvoiceAmount(authRequest)) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController",
                    "Invoice amount is not equal to the transaction amount. ", "Not equal."
            ));
            authResponse.setCode(ResCode.PAY_AMOUNT_ERROR);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        // check status and transaction amount support for un authenticate customer
        if (!paymentGateway.getGateway().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
            // The onboarding and trial-amount rules are skipped for polipay gateways and applied
            // to every other gateway.
            ResCode resCode = this.statusVerification(orgWallet, new BigDecimal(authRequest.getAmount()));
            if (resCode != ResCode.SUCCESS) {
                authResponse.setCode(resCode);
                return new ResponseEntity<>(authResponse, HttpStatus.OK);
            }
        }

        String walletCcy = CurrencyType.getEnum(orgWallet.getCurrency()).getDescEng();
        // A CNY wallet may be paid only through wechat, alipay or polipay; wallets in other
        // currencies accept any method.
        if (!currencyMatchPaymentMethod(walletCcy, authRequest.getPayment_method())) {
            logger.error("Wrong account info or currency info, request account is : " + orgWallet);
            authResponse.setCode(ResCode.CURRENCY_NOT_EXIST);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        TransactionOrderRedis transactionOrderRedis = new TransactionOrderRedis();
        // The stored currency is the organisation's primary currency, unless the wallet is not CNY
        // and differs from it, in which case the wallet currency wins. A CNY wallet always keeps
        // the primary currency.
        String primaryCcy = organisationModule.getPrimaryCurrencyByUserId(authRequest.getUser_id());
        if (CurrencyType.getEnum(walletCcy) != CurrencyType.CNY
                && CurrencyType.getEnum(walletCcy) != CurrencyType.getEnum(primaryCcy)) {
            primaryCcy = walletCcy;
        }
        transactionOrderRedis.setCurrency(primaryCcy);

        // A CNY payment is converted into the primary currency by dividing by the rate to two
        // decimals, half-up. For example 100 CNY at rate 4.8 gives 20.83, and the original is kept
        // as amountCNY "10000" (×100).
        if (authRequest.getPay_currency().equals(CurrencyType.CNY.getDescEng())) {
            FxRate fxRate = this.getFxRate(authRequest, primaryCcy);
            BigDecimal moneyOrigin = new BigDecimal(authRequest.getAmount());
            authRequest.setAmount(moneyOrigin
                    .divide(fxRate.getRate(), 2, BigDecimal.ROUND_HALF_UP).toString());
            transactionOrderRedis.setAmountCNY(moneyOrigin.multiply(new BigDecimal(100)).toString());
            transactionOrderRedis.setShifoushicnm(true);
        } else {
            transactionOrderRedis.setShifoushicnm(false);
        }
        transactionOrderRedis.setPayCurrency(authRequest.getPay_currency());
        logger.info("primaryCcy:" + primaryCcy + " " +
                "authRequest.getAmount():" + authRequest.getAmount());

        //check pricing plan existence
        Organisation organisation = organisationModule.getOrg(orgWallet.getMerhantId());
        try {
            // Only COMPANY merchants must have an active pricing plan for this method, currency
            // and channel. An inactive plan, or a MisaraException while fetching it, redirects to
            // the error page with PAY_METHOD_DISABLED instead of returning a body.
            if (organisation.getMerchantType() == MerchantType.COMPANY &&
                    !this.isPricingPlanActive(authRequest, orgWallet.getMerhantId(), primaryCcy,
                            walletCcy,
                            Option.of(httpServletRequest).map(it -> it.getHeader("X-USER-ID")).map(StringUtils::isNotBlank).getOrElse(false),
                            orgWallet.getAccountCode())) {
                authResponse.setCode(ResCode.PAY_METHOD_DISABLED);
                StringBuilder sb = new StringBuilder();
                sb.append(misaraError);
                sb.append("?message=");
                sb.append(ResCode.PAY_METHOD_DISABLED.getCode()
                        + ResCode.PAY_METHOD_DISABLED.getFlag());
                sb.append("&back_page_url=");
                sb.append("dealWithRes");
                HttpHeaders responseHeaders = new HttpHeaders();
                try {
                    responseHeaders.setLocation(new URI(sb.toString()));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
            }
        } catch (MisaraException e) {
            logger.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController",
                    "get pricing plan part error",
                    "merchantId : " + orgWallet.getMerhantId()
                            + "  paymentMethod : " + authRequest.getPayment_method().toUpperCase()
                            + "  currency : " + walletCcy));
            authResponse.setCode(ResCode.PAY_METHOD_DISABLED);
            StringBuilder sb = new StringBuilder();
            sb.append(misaraError);
            sb.append("?message=");
            sb.append(ResCode.PAY_METHOD_DISABLED.getCode() + ":" + ResCode.PAY_METHOD_DISABLED.getFlag());
            sb.append("&back_page_url=");
            sb.append("gatewaydata_inapp_wechat");
            HttpHeaders responseHeaders = new HttpHeaders();
            try {
                responseHeaders.setLocation(new URI(sb.toString()));
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }
            return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
        }
        // The nonce is derived from the request signature, and it keys the stored record for
        // gatewaydata and the rest of the flow.
        String nounce = Nounce.getNounce(signature);
        authResponse.setCode(ResCode.SUCCESS);
        authResponse.setNonce(nounce);
        String hostUrl = this.getHostUrl(authRequest);
        authResponse.setHost_url(hostUrl);
        // The returned signature is the HMAC of the nonce followed by the host URL under the same
        // merchant key.
        String sigReturn = nounce + hostUrl;
        authResponse.setSignature(Sha256.hmacDigest(sigReturn, merKey, "HmacSHA256"));

        //put nounce to redis
        transactionOrderRedis.setUserId(authRequest.getUser_id());
        transactionOrderRedis.setNonce(nounce);
        BigDecimal amount = new BigDecimal(authRequest.getAmount());
        // The amount is stored ×100, after any CNY conversion. For example 20.83 is stored as
        // 2083.00, and gatewaydata divides it back by 100.
        transactionOrderRedis.setAmount(amount.multiply(new BigDecimal(100)));
        transactionOrderRedis.setCoupons(new Gson().toJson(authRequest.getCoupons()));
        transactionOrderRedis.setIp(authRequest.getIp());
        transactionOrderRedis.setProductName(authRequest.getProduct_name());
        transactionOrderRedis.setReturnUrl(authRequest.getReturn_url());
        transactionOrderRedis.setCallbackUrl(authRequest.getCallback_url());
        transactionOrderRedis.setBackPageUrl(authRequest.getBackPage_url());

        transactionOrderRedis.setPresentQr(authRequest.getPresent_qr());
        transactionOrderRedis.setPaymentMethod(authRequest.getPayment_method());
        transactionOrderRedis.setOrderId(orderId);
        transactionOrderRedis.setAccountId(orgWallet.getAccountCode());
        transactionOrderRedis.setOrganisationId(orgWallet.getMerhantId());
        transactionOrderRedis.setBankId(authRequest.getBank_id());
        transactionOrderRedis.setName(authRequest.getId_name());
        transactionOrderRedis.setNationId(authRequest.getId_number());

        String date = UTCTime.getUTCTime();
        transactionOrderRedis.setCreateDate(date);
        transactionOrderRedis.setCustomerOrderId(authRequest.getMerchant_reference());
        // The gateway id stored here is what gatewaydata and createTransactionAli use to pick the
        // IPayment implementation.
        transactionOrderRedis.setGateway(paymentGateway.getId());
        transactionOrderRedis.setStatus(TransactionStatus.created);
        // The order type follows a fixed precedence: SpotPay, then StaticPay, then Invoice,
        // MiniAppPay and TopUp by product type, else Online. Margins, pricing, FX channel and
        // invoice review later depend on it.
        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            transactionOrderRedis.setType(TransactionTypeEnum.SpotPay.getDesc());
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            transactionOrderRedis.setType(TransactionTypeEnum.StaticPay.getDesc());
        } else if (authRequest.getProduct_type() != null &&
                authRequest.getProduct_type().equalsIgnoreCase(TransactionTypeEnum.Invoice.getDesc())) {
            transactionOrderRedis.setType(TransactionTypeEnum.Invoice.getDesc());
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase(TransactionTypeEnum.MiniAppPay.getDesc())) {
            transactionOrderRedis.setType(TransactionTypeEnum.MiniAppPay.getDesc());
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase(TransactionTypeEnum.TopUp.getDesc())) {
            transactionOrderRedis.setType(TransactionTypeEnum.TopUp.getDesc());
        } else {
            transactionOrderRedis.setType(TransactionTypeEnum.Online.getDesc());
        }

        // Add the source App into redis for stat
        transactionOrderRedis.setSource(authRequest.getSource());

        // The in-app flag is derived from the normalised source, not from the X-USER-ID header
        // used for pricing above.
        InApp inApp = InApp.getInApp(authRequest.getSource());
        transactionOrderRedis.setInApp(inApp.getId());

        transactionOrderRedis.setHostedType(authRequest.getHost_type());
        transactionOrderRedis.setGoodsDetail(authRequest.getGoods_detail());
        // Polipay orders record the logged-in user as payer, or an empty string when no login
        // context is held.
        if (authRequest.getPayment_method().equalsIgnoreCase(PaymentType.POLIPAY.getFlag().toLowerCase())) {
            logger.info("getting polipay payerId");
            LoginContext loginContext = LoginContextHolder.getContext();
            logger.info("pay by polipay payerId: " + Option.of(loginContext).map(LoginContext::getUserId).getOrElse(""));
            transactionOrderRedis.setPayerId(Option.of(loginContext).map(LoginContext::getUserId).getOrElse(""));
        }
        // If the record cannot be stored, the nonce is removed from the answer and the code
        // becomes FAIL, so callers cannot continue to gatewaydata with it.
        if (false == transactionNosql.setTransactionInfo(nounce, transactionOrderRedis)) {
            logger.error(LogBuilder.buildLogInfo(nounce, "AuthController", "insert into transaction order error", "it should return 1, means insert one item"));
            authResponse.setCode(ResCode.FAIL);
            authResponse.setNonce(null);
            return new ResponseEntity<>(authResponse, HttpStatus.OK);
        }

        return new ResponseEntity<>(authResponse, HttpStatus.OK);
    }

    /**
     * An invoice counts as coming from the app only when it exists and its app flag equals 1.
     */
    private boolean isInvoiceFromApp(String invoiceId) {
        Invoice invoice = invoiceMapper.findOne(invoiceId);
        return invoice != null ? invoice.getApp().equals(1) : false;
    }

    /**
     * Any currency other than CNY passes. CNY passes only with the wechat, alipay or polipay
     * method names, compared case-insensitively.
     */
    private boolean currencyMatchPaymentMethod(String walletCcy, String paymentMethod) {
        return !walletCcy.equals(CurrencyType.CNY.getDescEng()) || paymentMethod.equalsIgnoreCase("wechat") ||
                paymentMethod.equalsIgnoreCase("alipay") || paymentMethod.equalsIgnoreCase("polipay");
    }
}
