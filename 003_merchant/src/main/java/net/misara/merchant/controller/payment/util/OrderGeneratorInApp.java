/*
 * Creates payment orders for in-app payments and later turns a stored order into the data a
 * payment gateway needs. processAppOrderForStatic (a payer paying a merchant wallet from the app)
 * and dealWithRes (a full payment request) each run a chain of checks that stops at the first
 * failure and returns an error code. These checks cover the payee wallet, the payment method, the
 * currency, coupons, the amount limit, onboarding and trial limits, and the pricing plan. On
 * success each one converts a CNY pay amount through an FX rate, signs the request with the
 * merchant API key to get a nonce, and stores a TransactionOrderRedis record under that nonce
 * through transactionNosql. gatewaydata must run after one of them: it loads that record by nonce,
 * copies it into a TransactionOrder row, and returns the gateway request data and gateway URL.
 * Amounts in the stored record are in cents; amounts in the database row are in major units.
 */
package net.misara.merchant.controller.payment.util;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PaymentHostedType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionSourceEnum;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.exception.MisaraException;
import net.misara.common.margin.PricingPlanObj;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.Constants;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.TransactionUtils;
import net.misara.merchant.common.domain.GatewayEnum;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.Nounce;
import net.misara.merchant.common.utils.UTCTime;
import net.misara.merchant.controller.organisation.requestbody.AppStaticCreateOrderRequest;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.impl.PaymentFactory;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;
import net.misara.merchant.controller.payment.schema.AuthRequest;
import net.misara.merchant.controller.payment.schema.AuthResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.controller.payment.schema.ResponseGateWayData;
import net.misara.merchant.controller.payment.schema.TransactionCouponInfo;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.FxRate;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.repository.FxRateMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWalletPayEaseModule;
import net.misara.merchant.service.PricingService;
import net.misara.merchant.service.impl.margin.MarginFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring singleton whose only fields are injected collaborators and configuration values, so no
 * per-request state is kept on the instance and concurrent calls share nothing but those beans.
 */
@Component
public class OrderGeneratorInApp {
    private static final Logger log = LoggerFactory.getLogger(OrderGeneratorInApp.class);

    /**
     * Environment value passed to GenerateTransactionOrderId each time generateOrderId builds an
     * order id.
     */
    @Value("${system.env}")
    private String SYSTEM_ENV;

    /**
     * Ceiling used by statusVerification for organisations still in trial: a new amount is refused
     * once the wallet's running trial total plus that amount reaches this value.
     */
    @Value("${transaction.trial.amount}")
    private Integer TRANSACTION_TRIAL_AMOUNT;

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private IAccountModule accountModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private IGateWayDataModule gateWayDataModule;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private IWalletPayEaseModule walletPayEaseModule;

    /**
     * Key-value store for pending orders; both order creators write a record under the nonce, and
     * gatewaydata reads it back by the same nonce.
     */
    @Autowired
    private TransactionNosql transactionNosql;

    @Autowired
    private PricingService pricingService;

    @Autowired
    private FxRateMapper fxRateMapper;

    @Autowired
    private PaymentFactory paymentFactory;

    @Autowired
    private MarginFactory marginFactory;

    @Autowired
    private InvoiceMapper invoiceMapper;

    @Autowired
    private ConfigurationMapper configurationMapper;

    /**
     * Supplies checkCoupons, whose result carries a response code, the chosen merchant and qdd
     * coupons with their take records, and the pay amount after discounts.
     */
    @Autowired
    private AppPaymentService appPaymentService;

    /**
     * Payer-side static pay: the logged-in user pays the wallet named in the request. Every check
     * that fails returns an AuthResponse with only an error code; success returns SUCCESS plus the
     * nonce that gatewaydata later needs. The order is always flagged as static pay, so both the
     * FX rate and the pricing plan lookups use the offline rows. allowMerchantCoupons is only
     * handed on to checkCoupons.
     */
    public AuthResponse processAppOrderForStatic(AppStaticCreateOrderRequest createOrderRequest, LoginContext loginContext, String clientIp, boolean allowMerchantCoupons) {
        Gson gson = new Gson();
        AuthResponse authResponse = new AuthResponse();

        // verify payment method
        if (GatewayEnum.getEnum(createOrderRequest.getPaymentMethod()) == null) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", payment method is not exist");
            authResponse.setCode(ResCode.GATEWAY_NOT_EXIST);
            return authResponse;
        }

        // Check merchant wallet, it validates wallet active, payment methods of wallet
        OrgWallet payeeWallet = organisationModule.getWalletByCode(createOrderRequest.getWalletId());
        // An unknown wallet code ends the flow before any payee data is read.
        if (payeeWallet == null) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", merchant wallet does not exist");
            authResponse.setCode(ResCode.WALLET_NOT_EXIST);
            return authResponse;
        }
        if (!payeeWallet.getActive().equals(Constants.WalletConfig.WALLET_TRANSACTION_ACTIVE)) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", merchant wallet is not active for transaction");
            authResponse.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
            return authResponse;
        }

        // wallets whose id is not below the configured infimum must be on an offline channel
        if (Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM"))
            .map(Configuration::getSvalue).map(it -> it.compareTo(payeeWallet.getAccountCode()) <= 0)
            .getOrElse(Boolean.FALSE)) {
            // Reached only when the configuration row exists, has a value, and that value sorts at
            // or before the payee account code under String.compareTo, which is lexicographic ("9"
            // sorts after "10"); a missing row or value skips this rule. The channel test is a
            // case-insensitive substring match, so any channel type containing "offline" passes.
            if (!payeeWallet.getChannelType().toLowerCase().contains("offline")) {
                log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", default wallet = " + payeeWallet.getAccountCode() + " is not for offline");
                authResponse.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
                return authResponse;
            }
        }

        // The organisation admin id stands in for the merchant from here on: it is checked for
        // wallet binding, passed to checkCoupons as payee, and set as the AuthRequest user id.
        // That drives the API key, primary currency and the order's userId.
        String payeeAdminId = organisationModule.getOrgAdminIDById(payeeWallet.getOrganisationId());
        // Check if this merchant user can use this merchant wallet for transaction
        if (!accountModule.isUserBindToEnableWallet(payeeAdminId, payeeWallet.getAccountCode())) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", merchant user can not use this wallet for transaction");
            authResponse.setCode(ResCode.WALLET_NOT_ASSIGN_TO_USER);
            return authResponse;
        }

        // Check payment method of merchant account
        PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(createOrderRequest.getPaymentMethod());
        // checkPaymentMethod needs a gateway row that exists and is enabled, and whose id appears
        // in the wallet's comma-separated payment method list.
        if (!checkPaymentMethod(paymentGateway, payeeWallet.getAccountCode())) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", Wrong payType from merchant or payment method is not enabled, payment method is " + createOrderRequest.getPaymentMethod());
            authResponse.setCode(ResCode.PAY_METHOD_NOT_EXIST);
            return authResponse;
        }

        // Check wallet info, like currency info
        String walletCcy = CurrencyType.getEnum(payeeWallet.getCurrency()).getDescEng();
        // For CNY wallets only the exact lowercase names "wechat" and "alipay" pass; any other
        // wallet currency accepts every method.
        if (!currencyMatchPaymentMethod(walletCcy, createOrderRequest.getPaymentMethod())) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) +
                ", Wrong merchant wallet info or currency info, merchant account is " + payeeWallet.getAccountCode());
            authResponse.setCode(ResCode.CURRENCY_NOT_EXIST);
            return authResponse;
        }

        // The payer's wallet is the first one returned for the payer's organisation and user id;
        // its account code is only used for the coupon check and the log.
        List<OrgWallet> orgWalletList = organisationModule.getWalletByOrgAndUser(loginContext.getOrganisationId(), loginContext.getUserId());
        OrgWallet payerWallet = CollectionUtils.isNotEmpty(orgWalletList) ? orgWalletList.get(0) : null;
        if (payerWallet == null) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", user wallet does not exist");
            authResponse.setCode(ResCode.WALLET_NOT_EXIST);
            return authResponse;
        }
        // Coupons are applied to the requested amount; getPayAmount is the discounted amount that
        // every later check and the stored order use. The undiscounted request amount is kept
        // separately as the original amount.
        TransactionCouponInfo couponInfo = appPaymentService.checkCoupons(loginContext.getUserId(), payerWallet.getAccountCode(), payeeAdminId, payeeWallet.getAccountCode(), createOrderRequest.getAmount(), createOrderRequest.getCoupons(), allowMerchantCoupons);
        if (couponInfo.getCode() != ResCode.SUCCESS) {
            log.error("ProcessOrderForStatic: payer id = " + loginContext.getUserId() + ", payer wallet id = " + payerWallet.getAccountCode() + ", payee id = " + payeeAdminId + ", payee wallet id = " + payeeWallet.getAccountCode() + ", failed to check coupons");
            authResponse.setCode(couponInfo.getCode());
            return authResponse;
        }
        // check limit
        if (Option.of(payeeWallet.getAmountLimitation()).map(it -> it.compareTo(couponInfo.getPayAmount()) < 0).getOrElse(Boolean.FALSE)) {
            // Rejects only when the wallet has a limit and that limit is below the pay amount;
            // equal passes. For example, a limit of 500 accepts 500 and rejects 500.01, and a null
            // limit accepts any amount.
            authResponse.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
            return authResponse;
        }
        // status verfication 
        ResCode resCode = statusVerification(payeeWallet, couponInfo.getPayAmount());
        // statusVerification refuses organisations without a passed onboarding step and enforces
        // the trial ceiling on the discounted amount.
        if (resCode != ResCode.SUCCESS) {
            authResponse.setCode(resCode);
            return authResponse;
        }
        // Holds at most two entries, a merchant coupon and a qdd coupon, each with its coupon id
        // and, when present, the take id; the list is stored as JSON on the order record.
        List<AppStaticPayCoupon> usedCoupons = new ArrayList<>();
        if (couponInfo.getMerchantCoupon() != null) {
            AppStaticPayCoupon merchantCoupon = new AppStaticPayCoupon();
            merchantCoupon.setCouponId(couponInfo.getMerchantCoupon().getId());
            if (couponInfo.getMerchantCouponTake() != null) {
                merchantCoupon.setCouponTakeId(couponInfo.getMerchantCouponTake().getId());
            }
            usedCoupons.add(merchantCoupon);
        }
        if (couponInfo.getQddCoupon() != null) {
            AppStaticPayCoupon qddCoupon = new AppStaticPayCoupon();
            qddCoupon.setCouponId(couponInfo.getQddCoupon().getId());
            if (couponInfo.getQddCouponTake() != null) {
                qddCoupon.setCouponTakeId(couponInfo.getQddCouponTake().getId());
            }
            usedCoupons.add(qddCoupon);
        }

        // Passing a null request always takes the non-onlineBank branch of generateOrderId. The
        // auto-increment id is consumed here even if a later check rejects the order.
        String orderId = generateOrderId(null, SYSTEM_ENV);
        AuthRequest authRequest = new AuthRequest();
        // Joins particulars, code and reference with single spaces and drops blank or null parts.
        // For example, "Lunch", "" and "T12" give "Lunch T12", and all blank gives "".
        String combinedReference =
            String.join(" ", io.vavr.collection.List.of(createOrderRequest.getParticulars())
                .append(createOrderRequest.getCode())
                .append(createOrderRequest.getReference())
                .filter(StringUtils::isNotBlank)
                .toJavaList());
        // Starts as the discounted amount in the pay currency; it is replaced by the converted
        // amount below when paying in CNY.
        authRequest.setAmount(couponInfo.getPayAmount().toString());
        authRequest.setPay_currency(createOrderRequest.getPayCurrency());
        authRequest.setUser_id(payeeAdminId);

        authRequest.setMerchant_reference(combinedReference);
        authRequest.setPayment_method(createOrderRequest.getPaymentMethod());
        authRequest.setIp(clientIp);
        // The product name carries the wallet id here; both callback and return URLs are empty
        // because an in-app static pay has no merchant pages.
        authRequest.setProduct_name(createOrderRequest.getWalletId());
        authRequest.setCallback_url("");
        authRequest.setReturn_url("");
        authRequest.setSource(TransactionSourceEnum.getSource(createOrderRequest.getSource()));
        authRequest.setWallet_id(createOrderRequest.getWalletId());
        //如果是wechat，需添加商户的MCC_Code到goods_detail
        if (createOrderRequest.getPaymentMethod().equalsIgnoreCase(PaymentType.WECHAT.getFlag().toLowerCase())) {
            // JSON template for the WeChat goods detail. The placeholder is replaced by the
            // wallet's WeChat MCC code, else its general MCC code, else an empty string.
            String wxminiAppStr = "{\"goods_detail\":[{\"wxpay_goods_id\":\"MCC_CODE\"}]}";
            String strGoodDetail = wxminiAppStr.replace("MCC_CODE", Option.of(payeeWallet.getWechatMccCode()).getOrElse(Option.of(payeeWallet.getMccCode()).getOrElse("")));

            authRequest.setGoods_detail(strGoodDetail);
        }
        // Static pay flag set to "1" makes getFxRate and isPricingPlanActive pick their offline
        // branch.
        authRequest.setIs_staticpay("1");
        authRequest.setHost_type(PaymentHostedType.MISARA_HOSTED.getCode());
        // The in-app marker is derived from the mapped request source and stored on the order as
        // its id.
        InApp inApp = InApp.getInApp(authRequest.getSource());

        TransactionOrderRedis transactionOrderRedis = new TransactionOrderRedis();
        transactionOrderRedis.setPayerId(loginContext.getUserId());
        transactionOrderRedis.setInApp(inApp.getId());
        transactionOrderRedis.setCoupons(gson.toJson(usedCoupons));
        // The pre-coupon request amount, so the stored order keeps both the original and the
        // discounted figure.
        transactionOrderRedis.setOriginalAmount(createOrderRequest.getAmount().toString());

        // Order currency rule: a non-CNY wallet whose currency differs from the admin's primary
        // currency uses the wallet currency. A CNY wallet, or one matching the primary currency,
        // keeps the primary currency. This value also names the FX pair and the pricing plan
        // currency.
        String primaryCcy = organisationModule.getPrimaryCurrencyByUserId(authRequest.getUser_id());
        if (CurrencyType.getEnum(walletCcy) != CurrencyType.CNY && CurrencyType.getEnum(walletCcy) != CurrencyType.getEnum(primaryCcy)) {
            primaryCcy = walletCcy;
        }
        transactionOrderRedis.setCurrency(primaryCcy);

        // When the payer pays in CNY, the amount is treated as CNY and divided by the
        // primaryCcy-to-CNY rate at 2 decimals, half up. For example, 100.00 at rate 5 becomes
        // 20.00. The CNY amount is kept in cents (10000.00), and shifoushicnm set to true tells
        // gatewaydata that amountCNY is filled.
        if (authRequest.getPay_currency().equals(CurrencyType.CNY.getDescEng())) {
            FxRate fxRate = getFxRate(authRequest, primaryCcy);
            BigDecimal moneyOrigin = new BigDecimal(authRequest.getAmount());
            authRequest.setAmount(moneyOrigin.divide(fxRate.getRate(), 2, BigDecimal.ROUND_HALF_UP).toString());
            // CNY amount
            transactionOrderRedis.setAmountCNY(moneyOrigin.multiply(new BigDecimal(100)).toString());
            transactionOrderRedis.setShifoushicnm(true);
        } else {
            transactionOrderRedis.setShifoushicnm(false);
        }
        transactionOrderRedis.setPayCurrency(authRequest.getPay_currency());

        // Logged after conversion, so the amount shown is in the order currency.
        log.info("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", primaryCcy:" + primaryCcy + " authRequest.getAmount():" + authRequest.getAmount());

        // get merchant API key
        String merKey = userDataModule.getMerchantAPIKey(authRequest.getUser_id());
        // The key lookup uses the admin id; a null key stops the flow before anything is stored.
        if (merKey == null) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", Can not find out corresponding key for the user code or user is disabled or user is not activity, merchant code is : " + authRequest.getUser_id());
            authResponse.setCode(ResCode.APIKEY_ERROR);
            return authResponse;
        }
        // generate nonce
        String nounce = Nounce.getNounce(MisaraSign.sign(authRequest.fieldsToMap(), merKey));

        // The code is set to SUCCESS before the pricing plan check and the store write; each later
        // failure overwrites it.
        authResponse.setCode(ResCode.SUCCESS);
        authResponse.setNonce(nounce);
        // transaction redis
        transactionOrderRedis.setUserId(authRequest.getUser_id());
        transactionOrderRedis.setNonce(nounce);
        // amount is cent
        BigDecimal amount = new BigDecimal(authRequest.getAmount());
        transactionOrderRedis.setAmount(amount.multiply(new BigDecimal(100)));
        transactionOrderRedis.setIp(authRequest.getIp());
        transactionOrderRedis.setProductName(authRequest.getProduct_name());
        transactionOrderRedis.setReturnUrl(authRequest.getReturn_url());
        transactionOrderRedis.setCallbackUrl(authRequest.getCallback_url());
        transactionOrderRedis.setBackPageUrl(authRequest.getBackPage_url());
        transactionOrderRedis.setPresentQr(authRequest.getPresent_qr());
        transactionOrderRedis.setPaymentMethod(authRequest.getPayment_method());
        transactionOrderRedis.setOrderId(orderId);
        transactionOrderRedis.setAccountId(payeeWallet.getAccountCode());
        transactionOrderRedis.setOrganisationId(payeeWallet.getOrganisationId());
        transactionOrderRedis.setBankId(authRequest.getBank_id());
        transactionOrderRedis.setName(authRequest.getId_name());
        transactionOrderRedis.setNationId(authRequest.getId_number());
        // Creation time as a UTC string from UTCTime, written once when the order is built.
        String date = UTCTime.getUTCTime();
        transactionOrderRedis.setCreateDate(date);
        // The combined particulars, code and reference become the customer order id.
        transactionOrderRedis.setCustomerOrderId(authRequest.getMerchant_reference());
        // The gateway row id is what gatewaydata later uses to choose the IPayment implementation.
        transactionOrderRedis.setGateway(paymentGateway.getId());
        transactionOrderRedis.setStatus(TransactionStatus.created);
        transactionOrderRedis.setType(TransactionTypeEnum.StaticPay.getDesc());
        transactionOrderRedis.setSource(authRequest.getSource());
        transactionOrderRedis.setHostedType(authRequest.getHost_type());
        transactionOrderRedis.setGoodsDetail(authRequest.getGoods_detail());

        // check pricing plan whether its status is active
        try {
            // The plan is looked up for the payee organisation with the order currency and the
            // wallet currency. An inactive plan and a MisaraException both end as
            // PAY_METHOD_DISABLED without storing the order.
            if (!isPricingPlanActive(authRequest, payeeWallet.getOrganisationId(), primaryCcy,
                walletCcy, transactionOrderRedis.getAccountId())) {
                authResponse.setCode(ResCode.PAY_METHOD_DISABLED);
                return authResponse;
            }
        } catch (MisaraException e) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", get pricing plan part error, merchantId : " + payeeWallet.getOrganisationId() + "  paymentMethod : "
                + authRequest.getPayment_method().toUpperCase() + "  currency : " + walletCcy);
            authResponse.setCode(ResCode.PAY_METHOD_DISABLED);
            return authResponse;
        }
        // A false write clears the nonce from the response, so the client gets FAIL and no token
        // to continue with.
        if (!transactionNosql.setTransactionInfo(nounce, transactionOrderRedis)) {
            log.error("ProcessOrderForStatic: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(createOrderRequest) + ", insert into transaction order error, it should return 1, means insert one item");
            authResponse.setCode(ResCode.FAIL);
            authResponse.setNonce(null);
            return authResponse;
        }
        return authResponse;
    }

    /**
     * Creates an order from a full AuthRequest paid by payerId. The input object is changed in
     * place: its user id becomes the wallet organisation's admin code when one exists, and its
     * amount absorbs coupon discounts and the shipping fee. The nonce is signed over these changed
     * fields. Unlike the static flow, the order type, FX rate and pricing plan follow the
     * request's spot, static and product type flags.
     */
    public AuthResponse dealWithRes(AuthRequest input, String payerId, boolean allowMerchantCoupons) {
        AuthResponse authResponse = new AuthResponse();

        // query wallet by wallet_id
        OrgWallet orgWallet = organisationModule.getWalletByCode(input.getWallet_id());
        if (orgWallet == null) {
            log.error("get wallet failed, userId:[{}], walletId:[{}] : ", input.getUser_id(), input.getWallet_id());
            // A missing wallet is reported here as CURRENCY_NOT_EXIST, not WALLET_NOT_EXIST as in
            // the static flow.
            authResponse.setCode(ResCode.CURRENCY_NOT_EXIST);
            return authResponse;
        }

        log.info("get wallet: {}", orgWallet.toString());

        // get admin id
        OrgUser orgUser = userDataModule.getAdminByOrgId(orgWallet.getOrganisationId());
        // With no admin found, the user id supplied by the caller is kept and used for the binding
        // check, API key and primary currency.
        if (orgUser != null) {
            input.setUser_id(orgUser.getCode());
        }

        log.info("transaction post data : [{}]", input.toString());

        // verify request data
        if (!input.checkData()) {
            // checkData covers both missing fields and an over-long reference, so the message
            // mentions both.
            log.error("input id null or some keys items are null", "input is : " + input);
            authResponse.setCode(ResCode.FIELDS_MISSING);
            authResponse.setMessage(ResCode.FIELDS_MISSING.getFlag() + " or reference info too long");
            return authResponse;
        }

        // The order id is built from the input before "onlineBank" is renamed to "payease" below,
        // so onlineBank requests still get the payease-number order id.
        String orderId = generateOrderId(input, SYSTEM_ENV);

        // check wallet validity
        if (!orgWallet.getActive().equals(Constants.WalletConfig.WALLET_TRANSACTION_ACTIVE)) {
            log.error("wallet not support transaction", "wallet id: " + orgWallet.getAccountCode());
            authResponse.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
            return authResponse;
        }

        // check limit, on the amount with a positive shipping fee, which is added below
        if (Option.of(orgWallet.getAmountLimitation()).map(it -> it.compareTo(new BigDecimal(input.getAmount())
            .add(input.getShippingFee() != null && input.getShippingFee().compareTo(BigDecimal.ZERO) > 0 ? input.getShippingFee() : BigDecimal.ZERO)) < 0).getOrElse(Boolean.FALSE)) {
            // This limit check uses the request amount plus a positive shipping fee, before any
            // coupon discount. For example, a limit of 100 with amount 95 and fee 10 gives 105 and
            // is rejected even if a coupon would lower it.
            authResponse.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
            return authResponse;
        }
        // Captured before coupons and the shipping fee rewrite input.getAmount.
        String originalAmount = input.getAmount();

        // 优惠券接口
        List<AppStaticPayCoupon> usedCoupons = new ArrayList<>();
        // Coupons are processed only for a non-empty list. The payer wallet is the first id from
        // getUserWalletList, loaded again by code, and its absence stops the flow.
        if (CollectionUtils.isNotEmpty(input.getCoupons())) {
            List<String> payerWalletIds = organisationModule.getUserWalletList(payerId);
            OrgWallet payerWallet = null;
            if (CollectionUtils.isNotEmpty(payerWalletIds)) {
                payerWallet = organisationModule.getWalletByCode(payerWalletIds.get(0));
            }
            if (payerWallet == null) {
                log.error("dealWithRes: payer id = " + payerId + ", failed to get user wallet");
                authResponse.setCode(ResCode.WALLET_NOT_EXIST);
                return authResponse;
            }
            // Uses the possibly overwritten input user id as payee and the request wallet id. The
            // discounted pay amount then replaces the input amount, so later steps and the signed
            // fields see the discounted figure.
            TransactionCouponInfo couponInfo = appPaymentService.checkCoupons(payerId, payerWallet.getAccountCode(), input.getUser_id(), input.getWallet_id(), new BigDecimal(input.getAmount()), input.getCoupons(), allowMerchantCoupons);
            if (couponInfo.getCode() != ResCode.SUCCESS) {
                log.error("dealWithRes: payer id = " + payerId + ", payer wallet id = " + payerWallet.getAccountCode() + ", payee id = " + input.getUser_id() + ", payee wallet id = " + input.getWallet_id() + ", failed to check coupons");
                authResponse.setCode(couponInfo.getCode());
                return authResponse;
            }
            if (couponInfo.getMerchantCoupon() != null) {
                AppStaticPayCoupon merchantCoupon = new AppStaticPayCoupon();
                merchantCoupon.setCouponId(couponInfo.getMerchantCoupon().getId());
                if (couponInfo.getMerchantCouponTake() != null) {
                    merchantCoupon.setCouponTakeId(couponInfo.getMerchantCouponTake().getId());
                }
                usedCoupons.add(merchantCoupon);
            }
            if (couponInfo.getQddCoupon() != null) {
                AppStaticPayCoupon qddCoupon = new AppStaticPayCoupon();
                qddCoupon.setCouponId(couponInfo.getQddCoupon().getId());
                if (couponInfo.getQddCouponTake() != null) {
                    qddCoupon.setCouponTakeId(couponInfo.getQddCouponTake().getId());
                }
                usedCoupons.add(qddCoupon);
            }
            input.setAmount(couponInfo.getPayAmount().toString());
        }

        // 如果输入了shippingFee
        if (input.getShippingFee() != null && input.getShippingFee().compareTo(BigDecimal.ZERO) > 0) {
            // The fee is added after the coupon discount. The inner test repeats the outer one, so
            // the fee itself is added: a discounted 90.00 plus a fee of 5 gives 95.00.
            BigDecimal payAmount = new BigDecimal(input.getAmount())
                .add(input.getShippingFee() != null && input.getShippingFee().compareTo(BigDecimal.ZERO) > 0 ? input.getShippingFee() : BigDecimal.ZERO);
            input.setAmount(payAmount.toString());
        }

        AuthRequest authRequest = new AuthRequest();
        // 默认用所付金额的货币
        authRequest.setPay_currency(input.getPay_currency());
        // A blank pay currency falls back to the wallet currency name. If any step yields null, a
        // NullPointerException leaves the method, since nothing here catches it.
        if (StringUtils.isBlank(authRequest.getPay_currency())) {
            authRequest.setPay_currency(Option.of(orgWallet)
                .flatMap(it -> Option.of(it.getCurrency()))
                .flatMap(it -> Option.of(CurrencyType.getEnum(it)))
                .flatMap(it -> Option.of(it.getDescEng()))
                .getOrElseThrow(() -> {
                    throw new NullPointerException();
                }));
        }
        authRequest.setAmount(input.getAmount());
        authRequest.setUser_id(input.getUser_id());
        // for Invoice module, this field is actually saving invoice id
        if (input.getMerchant_reference() != null) {
            authRequest.setMerchant_reference(input.getMerchant_reference());
        } else {
            authRequest.setMerchant_reference("");
        }

        authRequest.setPayment_method(input.getPayment_method());
        authRequest.setVersion(input.getVersion());
        authRequest.setIp(input.getIp());
        authRequest.setProduct_name(input.getProduct_name());
        authRequest.setCallback_url(input.getCallback_url());

        // Empty or null return URLs are normalised to "" so the stored order never holds null
        // here.
        if (StringUtils.isEmpty(input.getReturn_url())) {
            authRequest.setReturn_url("");
        } else {
            authRequest.setReturn_url(input.getReturn_url());
        }
        authRequest.setBackPage_url(input.getBackPage_url());
        authRequest.setPresent_qr(input.getPresent_qr());
        authRequest.setWallet_id(input.getWallet_id());
        if (input.getProduct_type() != null) {
            authRequest.setProduct_type(input.getProduct_type());
        }
        // this is for invoice payment type
        if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            // Invoice payments always present a QR code, whatever the caller sent.
            authRequest.setPresent_qr("1");
        }

        authRequest.setSource(TransactionSourceEnum.getSource(input.getSource()));

        //如果是wechat，需添加商户的MCC_Code到goods_detail
        if (input.getPayment_method().equalsIgnoreCase(PaymentType.WECHAT.getFlag().toLowerCase())) {
            // Same WeChat goods-detail template as the static flow; other methods pass the
            // caller's goods detail through unchanged.
            String wxminiAppStr = "{\"goods_detail\":[{\"wxpay_goods_id\":\"MCC_CODE\"}]}";
            String strGoodDetail = wxminiAppStr.replace("MCC_CODE", Option.of(orgWallet.getWechatMccCode()).getOrElse(Option.of(orgWallet.getMccCode()).getOrElse("")));

            authRequest.setGoods_detail(strGoodDetail);
        } else {
            authRequest.setGoods_detail(input.getGoods_detail());
        }
        authRequest.setBank_id(input.getBank_id());
        authRequest.setId_name(input.getId_name());
        authRequest.setId_number(input.getId_number());

        // Spot and static flags are copied only when present, leaving the AuthRequest defaults
        // otherwise.
        if (input.getIs_spotpay() != null) {
            authRequest.setIs_spotpay(input.getIs_spotpay());
        }

        if (input.getIs_staticpay() != null) {
            authRequest.setIs_staticpay(input.getIs_staticpay());
        }

        if (!StringUtils.isBlank(input.getHost_type())) {
            authRequest.setHost_type(input.getHost_type());
            // Host type "1" forces spot pay and clears static pay, so this order becomes SpotPay
            // and uses the offline FX rate and pricing plan. A blank host type becomes the
            // Misara-hosted code.
            if (authRequest.getHost_type().equals("1")) {
                authRequest.setIs_spotpay("1");
                authRequest.setIs_staticpay(null);
            }
        } else {
            authRequest.setHost_type(PaymentHostedType.MISARA_HOSTED.getCode());
        }

        authRequest.setCoupon_code(input.getCoupon_code());

        // change on-line bank to payease
        if (input.getPayment_method().equalsIgnoreCase("onlineBank")) {
            // The rename happens after the order id was generated and before the gateway enum
            // check, so "payease" must be a known gateway.
            authRequest.setPayment_method("payease");
        }

        if (null == GatewayEnum.getEnum(authRequest.getPayment_method())) {
            log.error("payment is null, gateway is : " + authRequest.getPayment_method());
            authResponse.setCode(ResCode.GATEWAY_NOT_EXIST);
            return authResponse;
        }

        // check if this merchant user can use this merchant wallet for transaction
        if (!accountModule.isUserBindToEnableWallet(authRequest.getUser_id(), orgWallet.getAccountCode())) {
            log.error("user can not use this wallet for transaction, wallet account is : " + orgWallet.getAccountCode());
            authResponse.setCode(ResCode.WALLET_NOT_ASSIGN_TO_USER);
            return authResponse;
        }
        // status verfication 
        ResCode resCode = statusVerification(orgWallet, new BigDecimal(authRequest.getAmount()));
        if (resCode != ResCode.SUCCESS) {
            authResponse.setCode(resCode);
            return authResponse;
        }

        // check user gateway enabled
        PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(authRequest.getPayment_method());
        // The gateway lookup uses the possibly renamed method, and the wallet's method list must
        // hold that gateway's id.
        if (!checkPaymentMethod(paymentGateway, orgWallet.getAccountCode())) {
            log.error("Wrong payType from merchant or payment method is not enabled, payment method is : " + authRequest.getPayment_method());
            authResponse.setCode(ResCode.PAY_METHOD_NOT_EXIST);
            return authResponse;
        }
        // check invoice,  if invoice, check the amount with invoice record
        if (!checkInvoiceAmount(authRequest)) {
            log.error("Invoice amount is not equal to the transaction amount, Not equal");
            authResponse.setCode(ResCode.PAY_AMOUNT_ERROR);
            return authResponse;
        }

        // check wallet info, like currency info
        String walletCcy = CurrencyType.getEnum(orgWallet.getCurrency()).getDescEng();
        if (!currencyMatchPaymentMethod(walletCcy, authRequest.getPayment_method())) {
            log.error("Wrong account info or currency info", "request account is : " + orgWallet);
            authResponse.setCode(ResCode.CURRENCY_NOT_EXIST);
            return authResponse;
        }

        // From here the order record is built as in the static flow, except that the type is
        // chosen from the request flags further down.
        InApp inApp = InApp.getInApp(authRequest.getSource());

        TransactionOrderRedis transactionOrderRedis = new TransactionOrderRedis();
        transactionOrderRedis.setPayerId(payerId);
        transactionOrderRedis.setInApp(inApp.getId());
        // The coupon code passes straight through from the caller; the checked coupons are stored
        // separately as JSON.
        transactionOrderRedis.setCouponCode(authRequest.getCoupon_code());
        transactionOrderRedis.setCoupons(new Gson().toJson(usedCoupons));
        transactionOrderRedis.setOriginalAmount(originalAmount);

        // Same currency rule as the static flow: a non-CNY wallet whose currency differs from the
        // primary currency uses the wallet currency.
        String primaryCcy = organisationModule.getPrimaryCurrencyByUserId(authRequest.getUser_id());
        if (CurrencyType.getEnum(walletCcy) != CurrencyType.CNY && CurrencyType.getEnum(walletCcy) != CurrencyType.getEnum(primaryCcy)) {
            primaryCcy = walletCcy;
        }
        transactionOrderRedis.setCurrency(primaryCcy);

        if (authRequest.getPay_currency().equals(CurrencyType.CNY.getDescEng())) {
            // Same CNY conversion as the static flow, but getFxRate chooses offline or online from
            // this request's flags.
            FxRate fxRate = getFxRate(authRequest, primaryCcy);
            BigDecimal moneyOrigin = new BigDecimal(authRequest.getAmount());
            authRequest.setAmount(moneyOrigin.divide(fxRate.getRate(), 2, BigDecimal.ROUND_HALF_UP).toString());
            // CNY amount
            transactionOrderRedis.setAmountCNY(moneyOrigin.multiply(new BigDecimal(100)).toString());
            transactionOrderRedis.setShifoushicnm(true);
        } else {
            transactionOrderRedis.setShifoushicnm(false);
        }
        transactionOrderRedis.setPayCurrency(authRequest.getPay_currency());

        log.info("primaryCcy:" + primaryCcy + " authRequest.getAmount():" + authRequest.getAmount());
        //get merchant API key
        String merKey = userDataModule.getMerchantAPIKey(authRequest.getUser_id());
        if (merKey == null) {
            log.error("Can not find out corresponding key for the user code or user is disabled or user is not activity, merchant code is : " + authRequest.getUser_id());
            authResponse.setCode(ResCode.APIKEY_ERROR);
            return authResponse;
        }
        // generate nonce
        String nounce = Nounce.getNounce(MisaraSign.sign(input.fieldsToMap(), merKey));

        authResponse.setCode(ResCode.SUCCESS);
        authResponse.setNonce(nounce);
        // transaction redis
        transactionOrderRedis.setUserId(authRequest.getUser_id());
        transactionOrderRedis.setNonce(nounce);
        //amount is cent
        BigDecimal amount = new BigDecimal(authRequest.getAmount());
        // Cents again: the converted amount times 100.
        transactionOrderRedis.setAmount(amount.multiply(new BigDecimal(100)));
        transactionOrderRedis.setIp(authRequest.getIp());
        transactionOrderRedis.setProductName(authRequest.getProduct_name());
        transactionOrderRedis.setReturnUrl(authRequest.getReturn_url());
        transactionOrderRedis.setCallbackUrl(authRequest.getCallback_url());
        transactionOrderRedis.setBackPageUrl(authRequest.getBackPage_url());
        transactionOrderRedis.setPresentQr(authRequest.getPresent_qr());
        transactionOrderRedis.setPaymentMethod(authRequest.getPayment_method());
        transactionOrderRedis.setOrderId(orderId);
        transactionOrderRedis.setAccountId(orgWallet.getAccountCode());
        transactionOrderRedis.setOrganisationId(orgWallet.getOrganisationId());
        transactionOrderRedis.setBankId(authRequest.getBank_id());
        transactionOrderRedis.setName(authRequest.getId_name());
        transactionOrderRedis.setNationId(authRequest.getId_number());
        String date = UTCTime.getUTCTime();
        transactionOrderRedis.setCreateDate(date);
        transactionOrderRedis.setCustomerOrderId(authRequest.getMerchant_reference());
        transactionOrderRedis.setGateway(paymentGateway.getId());
        transactionOrderRedis.setStatus(TransactionStatus.created);

        //check pricing plan whether it's status is enable
        try {
            // Inactive plan or MisaraException both give PAY_METHOD_DISABLED, and the order is not
            // stored.
            if (!isPricingPlanActive(authRequest, orgWallet.getOrganisationId(), primaryCcy,
                walletCcy, transactionOrderRedis.getAccountId())) {
                authResponse.setCode(ResCode.PAY_METHOD_DISABLED);
                return authResponse;
            }
        } catch (MisaraException e) {
            log.error("get pricing plan part error, merchantId : " + orgWallet.getOrganisationId() + "  paymentMethod : "
                + authRequest.getPayment_method().toUpperCase() + "  currency : " + walletCcy);
            authResponse.setCode(ResCode.PAY_METHOD_DISABLED);
            return authResponse;
        }

        // decide the transaction type from the request flags
        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            transactionOrderRedis.setType(TransactionTypeEnum.SpotPay.getDesc());
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            transactionOrderRedis.setType(TransactionTypeEnum.StaticPay.getDesc());
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            transactionOrderRedis.setType(TransactionTypeEnum.Invoice.getDesc());
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("MiniAppPay")) {
            transactionOrderRedis.setType(TransactionTypeEnum.MiniAppPay.getDesc());
        } else {
            transactionOrderRedis.setType(TransactionTypeEnum.Online.getDesc());
        }
        transactionOrderRedis.setSource(authRequest.getSource());
        transactionOrderRedis.setHostedType(authRequest.getHost_type());
        transactionOrderRedis.setGoodsDetail(authRequest.getGoods_detail());

        // A failed write returns FAIL with the nonce cleared, so the caller has no token for
        // gatewaydata.
        if (false == transactionNosql.setTransactionInfo(nounce, transactionOrderRedis)) {
            log.error("insert into transaction order error, it should return 1, means insert one item");
            authResponse.setCode(ResCode.FAIL);
            authResponse.setNonce(null);
            return authResponse;
        }

        return authResponse;
    }

    //get gateway data for request misara
    public ResponseGateWayData gatewaydata(RequestGatewayData params) {
        // Takes a nonce from one of the order creators and loads the stored order. The order is
        // copied into a database row with its amounts converted from cents, and margin fields are
        // computed for both copies. The gateway request data and company info are fetched, and
        // only then is the row inserted. Every exception inside the try block ends as FAIL.
        log.info("gatewaydate request parameters : [{}]", params.toString());

        ResponseGateWayData responseGateWayBody = new ResponseGateWayData();

        try {
            String nonceID = params.getNonce();

            // A blank nonce is rejected before any lookup.
            if (StringUtils.isBlank(nonceID)) {
                log.error("nonceID is null");
                responseGateWayBody.setCode(ResCode.ORDER_PARAM_ERROR);
                return responseGateWayBody;
            }

            TransactionOrderRedis transactionOrder = transactionNosql.getTransactionInfo(nonceID);
            // With no stored record, the database alone decides the answer: no order gives
            // ORDER_NOT_EXIST, a successful order gives ORDER_STATUS_WAS_SUC, anything else gives
            // ORDER_STATUS_NOT_SUCCESS. None of these returns gateway data.
            if (transactionOrder == null) {
                TransactionOrder order = transactionOrderModule.getOrderByNonce(nonceID);

                if (order == null) {
                    log.error("can't find transactionOrder, nonceID is : " + nonceID);
                    responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST);
                    return responseGateWayBody;
                } else if (order.getStatus() == TransactionStatus.success) {
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
                } else {
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_NOT_SUCCESS);
                }
                log.info(responseGateWayBody.toString());
                return responseGateWayBody;
            } else {
                // check the transaction status whether is successful
                TransactionOrder order = transactionOrderModule.getOrderByNonce(nonceID);

                // A stored record whose database order already succeeded short-circuits, so a paid
                // order does not get gateway data a second time.
                if (order != null && order.getStatus() == TransactionStatus.success) {
                    responseGateWayBody.setCode(ResCode.ORDER_STATUS_WAS_SUC);
                    log.info(responseGateWayBody.toString());
                    return responseGateWayBody;
                }
            }

            // The implementation is chosen by the gateway id stored when the order was created.
            IPayment payment = paymentFactory.getPaymentWay(transactionOrder.getGateway());
            if (payment == null) {
                log.error("payment is null, gateway is : " + transactionOrder.getGateway());
                responseGateWayBody.setCode(ResCode.GATEWAY_NOT_EXIST);
                return responseGateWayBody;
            }

            // Pending status, organisation name and wallet name are set on the loaded record only;
            // this method does not write the record back to the store. A wallet that no longer
            // exists makes the next line throw, which the catch turns into FAIL.
            transactionOrder.setStatus(TransactionStatus.pending);
            transactionOrder.setOrgName(organisationModule.getOrgNameById(transactionOrder.getOrganisationId()));
            OrgWallet orgWallet = organisationModule.getWalletByCode(transactionOrder.getAccountId());
            transactionOrder.setWalletName(orgWallet.getAccountName());

            //store mysql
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
            // The hosted type is stored as a string and parsed here; a non-numeric value throws
            // and ends as FAIL.
            transactionOrderMysql.setHostType(Integer.valueOf(transactionOrder.getHostedType()));
            transactionOrderMysql.setGoodsDetail(transactionOrder.getGoodsDetail());
            // amount is stored in cents, should change its unit
            transactionOrderMysql.setAmount(transactionOrder.getAmount().divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP));
            if (transactionOrder.isShifoushicnm()) {
                // amountCNY is read only when the creator set shifoushicnm, because only then was
                // a CNY amount stored.
                transactionOrderMysql.setAmountCNY(new BigDecimal(transactionOrder.getAmountCNY()).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP));
            }
            transactionOrderMysql.setType(transactionOrder.getType());
            transactionOrderMysql.setInApp(transactionOrder.getInApp());
            transactionOrderMysql.setSource(transactionOrder.getSource());
            transactionOrderMysql.setPayCurrency(transactionOrder.getPayCurrency());
            // payer organisation and account from the request
            transactionOrderMysql.setPayOrgId(params.getPayOrgId());
            transactionOrderMysql.setPayAccountId(params.getPayAccountId());

            // The margin module is chosen by payment method. It fills amount fields on both the
            // unit-valued row and the cent-valued record, each with its own pay currency.
            IMarginModule marginModule = marginFactory.getMarginModule(transactionOrder.getPaymentMethod());
            marginModule.calcAmtFields(transactionOrderMysql, CurrencyType.getEnum(transactionOrderMysql.getPayCurrency()));
            marginModule.calcAmtFields(transactionOrder, CurrencyType.getEnum(transactionOrder.getPayCurrency()));

            IRequestPayData requestPayData = payment.getRequestPayData(transactionOrder, params);
            if (requestPayData == null) {
                log.error("requestPayData is null, transactionOrder is : " + transactionOrder);
                // A null request-data object ends the call before the database insert, so no row
                // is written for this nonce.
                responseGateWayBody.setCode(ResCode.ORDER_NOT_EXIST, transactionOrder.getOrderId());
                return responseGateWayBody;
            }
            CurrencyType currencyType = CurrencyType.getEnum(transactionOrder.getCurrency());

            // get payment company info
            PaymentCompanyInfo payCompanyInfo = null;
            // Only Alipay has separate offline and online company info;
            // TransactionUtils.isOfflineTxn decides which one from the record. Other methods use
            // the two-argument lookup by currency and account.
            if (transactionOrder.getPaymentMethod() != null && "alipay".equalsIgnoreCase(transactionOrder.getPaymentMethod())) {
                // 线下
                if (transactionOrder.getType() != null && TransactionUtils.isOfflineTxn(transactionOrder)) {
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.OFFLINE);
                } else {
                    payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId(), GatewaySubType.ONLINE);
                }
            } else {
                payCompanyInfo = payment.getCompanyInfo(currencyType, transactionOrder.getAccountId());
            }

            // Missing company info also stops the call before the insert.
            if (payCompanyInfo == null) {
                log.error("payCompanyInfo is null, currencyType is : " + currencyType);
                responseGateWayBody.setCode(ResCode.PAY_COMPANY_NOT_EXIST, transactionOrder.getCurrency());
                return responseGateWayBody;
            }

            //store mysql
            if (false == transactionOrderModule.addOrder(transactionOrderMysql)) {
                log.error("insert into transaction order error");
                responseGateWayBody.setCode(ResCode.ORDER_STATUS_UP_FAIL);
                return responseGateWayBody;
            }

            if (null != transactionOrder.getPaymentMethod() && "wechat".equalsIgnoreCase(transactionOrder.getPaymentMethod())) {
                // For WeChat, the company info's private_key attribute is copied onto the order
                // object; a missing attribute throws and ends as FAIL.
                transactionOrder.setWechatKey(payCompanyInfo.getAttributeMap().get("private_key").toString());
            }

            // paytype is SpotPay, send pay data to page, amount should magnify
            if (TransactionTypeEnum.SpotPay.getDesc().equalsIgnoreCase(transactionOrder.getType())) {
                // SpotPay rebuilds the cent amount from the row's unit amount, so 20.00000 becomes
                // 2000.00000.
                transactionOrder.setAmount(transactionOrderMysql.getAmount().multiply(new BigDecimal(100)));
            }
            responseGateWayBody.setCode(ResCode.SUCCESS);
            responseGateWayBody.setGatewaydata(requestPayData);
            responseGateWayBody.setPaydata(transactionOrder);
            // The gateway URL comes from the company info's gatewayurl attribute; if it is absent,
            // the call throws and the response becomes FAIL.
            responseGateWayBody.setGateway_url(payCompanyInfo.getAttributeMap().get("gatewayurl").toString());
            Gson gson = new Gson();
            log.info("paydate : [{}]", gson.toJson(responseGateWayBody));
        } catch (Exception e) {
            // Any exception in the flow, including a null lookup that throws, is logged with its
            // stack trace and returned as FAIL.
            log.error("PaymentController.gatewaydata cause exception. ", e);
            log.error(Arrays.toString(e.getStackTrace()));
            responseGateWayBody.setCode(ResCode.FAIL);
            return responseGateWayBody;
        }

        return responseGateWayBody;
    }

    /**
     * Draws a new auto-increment id from the NoSQL service on every call. An onlineBank request
     * (case-insensitive) also looks up the wallet's payease number and builds the id with it and
     * the true flag. Any other request, or a null one, builds it with null and false.
     */
    private String generateOrderId(AuthRequest authRequest, String env) {
        String autoIncrementId = noSqlServiceModule.getAutoIncrementOrderID();
        if (authRequest != null && authRequest.getPayment_method().equalsIgnoreCase("onlineBank")) {
            String payeaseNo = walletPayEaseModule.getPayeaseNoByAccountCode(authRequest.getWallet_id());

            return GenerateTransactionOrderId.getTransactionOrderId(payeaseNo, true, autoIncrementId, env);
        } else {
            return GenerateTransactionOrderId.getTransactionOrderId(null, false, autoIncrementId, env);
        }
    }

    /**
     * Returns SUCCESS only when an onboarding record exists and its step is at least TRIL_PASS. A
     * missing record or an earlier step gives ORGANISATION_VERIFY_STATUS_ERROR. Steps from
     * TRIL_PASS up to, but not including, FULL_PASS are also checked against the trial ceiling.
     */
    private ResCode statusVerification(OrgWallet orgWallet, BigDecimal amount) {
        OrgOnBoard orgOnBoard = organisationModule.getOnBoardData(orgWallet.getOrganisationId());

        //The account has not been completely passed, then the transaction amount must be less than the limit
        if (orgOnBoard != null && orgOnBoard.getStep() >= OrgOnBoard.OnBoardStatus.TRIL_PASS.getCode()) {
            //Limit the transaction amount
            if (orgOnBoard.getStep() < OrgOnBoard.OnBoardStatus.FULL_PASS.getCode()) {
                // The wallet's running trial total; a null total skips the ceiling check.
                BigDecimal total = transactionOrderModule.getTotalTrialAmount(orgWallet.getAccountCode());

                // Refuses when total plus amount reaches the ceiling, so the sum must stay
                // strictly below it. For example, with a ceiling of 1000 and a total of 900, an
                // amount of 100 is refused and 99.99 passes.
                if (total != null &&
                    (total.add(amount).compareTo(new BigDecimal(TRANSACTION_TRIAL_AMOUNT)) >= 0)) {

                    log.error("trial amount check, total:{}, amount:{}, greater than 1000",
                        total, amount);
                    return ResCode.TRIAL_AMOUNT_MAX;
                }

            }
        } else {
            log.error(LogBuilder.buildLogInfo("dealWithRes", "AuthController", "The OnBoard is not verified.", "The OnBoard is not verified.: "));
            return ResCode.ORGANISATION_VERIFY_STATUS_ERROR;
        }
        return ResCode.SUCCESS;
    }

    /**
     * Returns true only for a gateway that exists and is enabled, and whose id is listed in the
     * wallet's payment methods. The wallet is looked up by its account code.
     */
    private boolean checkPaymentMethod(PaymentGateway paymentGateway, String walletId) {
        if (paymentGateway == null || !paymentGateway.isEnabled()) {
            return false;
        }
        //check user wallet can pay by payment
        String walletPaymentMethod = organisationModule.getUserWallet(walletId).getPaymentMethod();
        if (StringUtils.isBlank(walletPaymentMethod)) {
            return false;
        }

        //verify payment method
        Set<String> paymentMethodSet = new HashSet<>(Arrays.asList(walletPaymentMethod.split(",")));
        if (!paymentMethodSet.contains(String.valueOf(paymentGateway.getId()))) {
            return false;
        }
        return true;
    }

    /**
     * The rate name is the order currency followed by CNY; the payment method must match a
     * PaymentType constant once uppercased, or valueOf throws. Spot pay, static pay and Invoice
     * use the offline rate; everything else uses the online rate.
     */
    private FxRate getFxRate(AuthRequest authRequest, String primaryCcy) {
        String fxName = primaryCcy + "CNY";
        PaymentType pwType = PaymentType.valueOf(authRequest.getPayment_method().toUpperCase());
        // For the SpotPay
        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            // For the static pay
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            // For the Invoice pay type
            return fxRateMapper.getFxRate(fxName, pwType.name(), "offline");
        } else {
            // for the online payment
            return fxRateMapper.getFxRate(fxName, pwType.name(), "online");
        }
    }

    /**
     * check payment pricing whether is active
     */
    private boolean isPricingPlanActive(AuthRequest authRequest, Integer orgId, String currency,
                                        String customerCcy, String walletId) throws MisaraException {
        // Same flag precedence as getFxRate. Spot pay, static pay and Invoice query the offline
        // plan; all else queries the online plan. InApp.YES is always passed, with the order
        // currency as the plan currency and the wallet currency as the customer currency.
        PricingPlanObj pricingPlan = null;
        if (authRequest.getIs_spotpay() != null && "1".equals(authRequest.getIs_spotpay())) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(), currency
                , "offline", customerCcy, InApp.YES, walletId);
        } else if (authRequest.getIs_staticpay() != null && "1".equals(authRequest.getIs_staticpay())) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(), currency
                , "offline", customerCcy, InApp.YES, walletId);
        } else if (authRequest.getProduct_type() != null && authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(), currency
                , "offline", customerCcy, InApp.YES, walletId);
        } else {
            pricingPlan = pricingService.getPricingPlan(orgId, authRequest.getPayment_method().toUpperCase(), currency
                , "online", customerCcy, InApp.YES, walletId);
        }

        return pricingPlan.getIsActive();
    }

    /**
     * invoice, validate payment amount
     */
    private Boolean checkInvoiceAmount(AuthRequest authRequest) {
        // Non-invoice requests pass at once; for invoices, a missing record or any exception
        // returns false.
        try {
            if (authRequest.getProduct_type() == null || !authRequest.getProduct_type().equalsIgnoreCase("Invoice")) {
                return true;
            }

            // scale is 5
            BigDecimal amount = new BigDecimal(authRequest.getAmount()).setScale(5);
            Invoice invoice = invoiceMapper.findOne(authRequest.getMerchant_reference());
            if (invoice != null) {
                BigDecimal invoiceAmount = invoice.getAmount().setScale(5);
                if (amount.compareTo(invoiceAmount) != 0) {
                    log.warn("Invoice amount : [{}], input amount : [{}]", invoiceAmount, amount);
                    return false;
                } else {
                    return true;
                }
            } else {
                log.error("Invoice not exist, invoice id: " + authRequest.getMerchant_reference());
                return false;
            }
        } catch (Exception e) {
            log.error("Query invoice record failed.", e);
            return false;
        }
    }

    /**
     * Only CNY wallets are restricted, and only to the exact lowercase "wechat" and "alipay"; a
     * method spelled "WeChat" is refused here.
     */
    private boolean currencyMatchPaymentMethod(String walletCcy, String paymentMethod) {
        // if wallet currency is CNY, only can pay by AliPay, WeChat
        if (walletCcy.equals(CurrencyType.CNY.getDescEng())) {
            if (paymentMethod.equals("wechat") || paymentMethod.equals("alipay")) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
