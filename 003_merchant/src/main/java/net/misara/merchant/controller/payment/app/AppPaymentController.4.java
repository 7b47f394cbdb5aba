package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.vavr.collection.List;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PagingResultBean;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.ResultBean;
import net.misara.common.model.OrgWallet;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.controller.payment.app.request.APPVerifyRequest;
import net.misara.merchant.controller.payment.app.request.AppTopUpRequest;
import net.misara.merchant.controller.payment.app.response.APPVerifyResponse;
import net.misara.merchant.controller.payment.app.response.AppCashierInfoGateway;
import net.misara.merchant.controller.payment.app.response.AppCouponResponse;
import net.misara.merchant.controller.payment.app.response.AppTopUpResponse;
import net.misara.merchant.controller.payment.app.response.ReCaptchaV3VerifyResponse;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.repository.BusinessMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.GatewayService;
import net.misara.merchant.service.IEWalletPermissionModule;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppPaymentController {

    private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private IGateWayDataModule gateWayDataModule;

    @Autowired
    private AppPaymentService appPaymentService;

    @Autowired
    private GatewayService gatewayService;

    @Autowired
    private IPermissionModule permissionModule;

    @Autowired
    private IEWalletPermissionModule eWalletPermissionModule;

    @Autowired
    private BusinessMapper businessMapper;

    @Value("${app.coupons.url.new}")
    private String APP_COUPONS_URL_NEW;

    @Value("${google.recaptcha.secret}")
    private String reCaptchaSecret;

    public boolean verifyReCaptchaV3(String token, String remoteIp) {

        // The token and optional client IP go in the query string, so the POST below carries an
        // empty body.
        String url = "https://www.google.com/recaptcha/api/siteverify?secret=" + reCaptchaSecret + "&response=" + token;
        if (StringUtils.isNotBlank(remoteIp)) {
            url += "&remoteip=" + remoteIp;
        }
        // the secret is masked before the url is logged
        log.info("VerifyReCaptchaV3: request url = " + url.replace("secret=" + reCaptchaSecret, "secret=***"));
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .post(okhttp3.RequestBody.create(null, new byte[0]))
                    .build();

            Response response = client.newCall(request).execute();
            log.info("VerifyReCaptchaV3: code = " + response.code() + ", message = " + response.message() + ", is successful = " + response.isSuccessful());

            // A non-2xx status or a missing body counts as not verified; the body is read only
            // after this check.
            if (response.body() == null || !response.isSuccessful()) {
                log.info("VerifyReCaptchaV3: request failed");
                return false;
            }
            String responseStr = response.body().string();
            log.info("VerifyReCaptchaV3: response = " + responseStr);

            // Gson returns null for an empty body, which is treated as not verified.
            ReCaptchaV3VerifyResponse verifyResponse = new Gson().fromJson(responseStr, ReCaptchaV3VerifyResponse.class);
            if (verifyResponse == null) {
                return false;
            }
            if (!verifyResponse.getSuccess()) {
                log.info("VerifyReCaptchaV3: verify failed, error codes = " + new Gson().toJson(verifyResponse.getErrorCodes()));
                return false;
            }
            return true;
        } catch (Exception ex) {
            log.error("VerifyReCaptchaV3: message = " + ex.getMessage() + " ex = " +
                        String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
            return false;
        }
    }

    @GetMapping("/org/app/payment/gateways")
    public ResponseEntity<?> getPaymentGateways(@RequestParam(required = false) Integer businessId) {
        // A missing id and an unknown business both answer APP_AUTH_PARAMETERS_MISSING with HTTP
        // 200.
        if (businessId == null) {
            log.info("PaymentSuccess: business id is missing");
            return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
        }

        try {
            Business business = businessMapper.getBusiness(businessId);
            if (business == null) {
                log.info("PaymentSuccess: business not found, id = " + businessId);
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }

            // Only online gateways flagged for in-app use on the business's own wallet are listed.
            java.util.List<AppCashierInfoGateway> gateways = gatewayService.getGateways(null, business.getWalletId(), "online", InApp.YES.getId());
            // A null result becomes an empty list so size() below cannot fail; the response always
            // reports page 1 with both counts equal to the list size, e.g. 3 gateways give 3 and
            // 3.
            if (CollectionUtils.isEmpty(gateways)) {
                gateways = new ArrayList<>();
            }

            return ResponseEntity.ok(new PagingResultBean(gateways, 1, gateways.size(), gateways.size(), ResCode.SUCCESS));
        } catch (Exception ex) {
            log.error("GetPaymentGateways: message = " + ex.getMessage() + ", ex = " +
                        String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
            return ResponseEntity.ok(new ResultBean(null, ResCode.FAIL));
        }
    }

    /**
     * Returns null, never an empty list, on any exception, a non-2xx response, a blank body, or an
     * empty or absent "list" field, so callers must check for null.
     */
    private java.util.List<AppCouponResponse> getNewCoupons(LoginContext loginContext, HttpServletRequest httpServletRequest, String orgWalletId) {
        try {

            Gson gson = new Gson();

            OkHttpClient client = new OkHttpClient();
            // The caller's Authorization header and user id are passed through to the coupon
            // service.
            Request httpRequest = new Request.Builder()
                    .url(APP_COUPONS_URL_NEW + "/" + orgWalletId)
                    .get()
                    .addHeader("X-USER-ID", loginContext.getUserId())
                    .addHeader("Authorization", httpServletRequest.getHeader("Authorization"))
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            //通过client发起请求
            Response response = client.newCall(httpRequest).execute();
            if (response.body() != null && response.isSuccessful()) {
                String bodyStr = response.body().string();

                log.info("GetNewCoupons: coupons response: " + gson.toJson(bodyStr));

                if (StringUtils.isNotBlank(bodyStr)) {
                    // A body that is not a JSON object throws here and ends in the catch below,
                    // giving null.
                    JsonObject jsonObj = new JsonParser().parse(bodyStr).getAsJsonObject();

                    log.info("GetNewCoupons: coupons json object: " + gson.toJson(jsonObj.get("coupons")));

                    // Coupons are read from the "list" field; if it is absent, Gson yields null
                    // and the method falls through to null.
                    AppCouponResponse[] coupons = gson.fromJson(jsonObj.get("list"), AppCouponResponse[].class);

                    if (ArrayUtils.isNotEmpty(coupons)) {
                        return Arrays.asList(coupons);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("GetNewCoupons: wallet id = " + orgWalletId + ", user id = " + (loginContext != null ? loginContext.getUserId() : "") +
                        ", message = " + ex.getMessage() + ", ex = " + String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
        }

        return null;
    }

    /**
     * 余额充值
     */
    @RequestMapping(value = "/org/app/top_up", method = RequestMethod.POST)
    public ResponseEntity<?> topUp(@RequestBody AppTopUpRequest request) {

        // Starts as UNKNOW, so any path that never sets a code, such as a non-POLi method, a blank
        // URL or an exception, returns UNKNOW. Every outcome is sent with HTTP 200 and told apart
        // by the code.
        AppTopUpResponse response = new AppTopUpResponse();
        response.setCode(ResCode.UNKNOW);

        try {
            ResCode resCode = request.checkParams();
            if (resCode != ResCode.SUCCESS) {
                response.setCode(resCode);
            } else {

                LoginContext context = LoginContextHolder.getContext();

                // Only POLi top-ups are handled; any other method returns UNKNOW.
                if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                    Organisation organisation = organisationModule.getOrg(context.getOrganisationId().intValue());
                    // Only e-wallet merchants need the per-user TOP_UP permission; other merchant
                    // types skip it.
                    if (organisation.getMerchantType() == MerchantType.EWALLET) {

                        if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.TOP_UP)) {
                            response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                            return new ResponseEntity(response, HttpStatus.OK);
                        }

                        if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.TOP_UP)) {
                            response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                            return new ResponseEntity(response, HttpStatus.OK);
                        }

                    }
                    java.util.List<OrgWallet> payerWalletList = organisationModule.getOrgWalletList(context.getOrganisationId());

                     // The organisation's first wallet is the one topped up; an empty wallet list
                     // throws and the response stays UNKNOW.
                     String url = appPaymentService.topUpWalletPoli(context.getUserId(), payerWalletList.get(0).getAccountCode(), request.getAmount(), request.getSource());

                     if (StringUtils.isNotBlank(url)) {
                         response.setUrl(url);
                         response.setCode(ResCode.SUCCESS);

                         return new ResponseEntity(response, HttpStatus.OK);
                     }

                }
            }

        } catch (Exception ex) {
            log.error(ex.getMessage());
            ex.printStackTrace();

        }

        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * 转账判断
     */
    @RequestMapping(value = "/org/transfer/wallet/towallet/verify", method = RequestMethod.POST)
    public ResponseEntity<?> walletVerify(@RequestBody APPVerifyRequest request) {

        // The checks run in a fixed order and the first one that fails returns its own code with
        // HTTP 200: payee wallet enabled, payee in another organisation, both organisations found,
        // payer not a company, permission, a payer wallet with a matching currency, and the
        // MisaRa method on both wallets.
        APPVerifyResponse response = new APPVerifyResponse();

        APPFuncType appFuncType = APPFuncType.getEnum(request.getFunc());

        LoginContext context = LoginContextHolder.getContext();

        OrgWallet payeeWallet = organisationModule.getUserWallet(request.getPayeeWalletId());
        if (payeeWallet != null) {

            // Any value above zero means the payee wallet is disabled.
            if (payeeWallet.getDisabled() > 0) {
                response.setCode(ResCode.WALLET_NOT_ENABLED);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            log.info("org id: " + payeeWallet.getOrganisationId().toString() + " "
                    + context.getOrganisationId() + " " + request);
            // Comparing intValue() compares values; == on two Integer objects would compare
            // references. A transfer within the payer's own organisation is rejected.
            if (payeeWallet.getOrganisationId().intValue() == context.getOrganisationId().intValue()) {
                response.setCode(ResCode.APP_PAYMENT_PAYER_PAYEE_WALLET_ORG_DIFF);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
            Organisation payerOrganisation = organisationModule.getOrg(context.getOrganisationId().intValue());

            if (payeeOrganisation != null && payerOrganisation != null) {

                //商家类型
                if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
                    response.setCode(ResCode.PAY_MERCHANT_TYPE);
                    return new ResponseEntity(response, HttpStatus.OK);
                }

                // Only Scan maps to ScanPay; Transfer, Online and any other function are checked
                // as Transfer.
                PermissionEnum permissionEnum = PermissionEnum.Transfer;
                if (appFuncType == APPFuncType.Scan) {
                    permissionEnum = PermissionEnum.ScanPay;
                }

                //商家权限
                if (permissionEnum == PermissionEnum.Transfer) {
                    if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
                        response.setCode(ResCode.PAY_MERCHANT_TYPE);
                        return new ResponseEntity(response, HttpStatus.OK);
                    }
                }

                //商家转账限制
                Organisation organisation = organisationModule.getOrg(context.getOrganisationId().intValue());
                // E-wallet merchants are checked per user and per function, and a function other
                // than Scan, Transfer or Online passes with no check. Other merchant types are
                // checked per organisation, and any refusal answers PERMISSION_TRANSFER_LIMITED,
                // even for a scan.
                if (organisation.getMerchantType() == MerchantType.EWALLET) {
                    if (appFuncType == APPFuncType.Scan) {
                        if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                            response.setCode(ResCode.PERMISSION_SCAN_LIMITED);
                            return new ResponseEntity(response, HttpStatus.OK);
                        }
                    } else if (appFuncType == APPFuncType.Transfer) {
                        if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                            response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                            return new ResponseEntity(response, HttpStatus.OK);
                        }
                    } else if (appFuncType == APPFuncType.Online) {
                        if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                            response.setCode(ResCode.PERMISSION_ONLINE_LIMITED);
                            return new ResponseEntity(response, HttpStatus.OK);
                        }
                    }
                } else if (!permissionModule.hasPermissionEx(payerOrganisation, permissionEnum)) {
                    response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                    return new ResponseEntity(response, HttpStatus.OK);
                }


                boolean match = false;
                OrgWallet payerWallet = null;
                java.util.List<OrgWallet> payerOrgWalletList = organisationModule.getOrgWalletList(context.getOrganisationId());
                // The first payer wallet in list order that matches wins. Both CNY: the two
                // organisations' primary currencies must be equal. Payer CNY only: the payer's
                // primary currency must equal the payee wallet's currency. Payee CNY only: the
                // payee's primary currency must equal the payer wallet's currency. Neither: the
                // two wallet currencies must be equal. For example, a payer CNY wallet whose
                // organisation's primary currency is X matches a payee wallet in X.
                for (int i = 0; i < payerOrgWalletList.size(); i++) {

                    if (payerOrgWalletList.get(i).getCurrency().equals(CurrencyType.CNY.getId()) &&
                            payeeWallet.getCurrency().equals(CurrencyType.CNY.getId())) {
                        if (payeeOrganisation.getPrimaryCurrencyId().equals(payerOrganisation.getPrimaryCurrencyId())) {
                            match = true;
                            payerWallet = payerOrgWalletList.get(i);

                            // Once a wallet matches, both wallets must carry the MisaRa gateway.
                            // If either lacks it, the method returns at once with the same code
                            // and does not try the payer's other wallets.
                            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());
                            //检测收款方是否存在 余额支付
                            if (!checkPaymentMethod(paymentGateway, payeeWallet)) {
                                response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                                return new ResponseEntity(response, HttpStatus.OK);
                            }
                            //检测付款方是否存在
                            if (!checkPaymentMethod(paymentGateway, payerOrgWalletList.get(i))) {
                                response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                                return new ResponseEntity(response, HttpStatus.OK);
                            }
                            break;
                        }
                    } else if (payerOrgWalletList.get(i).getCurrency().equals(CurrencyType.CNY.getId())) {
                        if (payerOrganisation.getPrimaryCurrencyId().equals(payeeWallet.getCurrency())) {
                            match = true;
                            payerWallet = payerOrgWalletList.get(i);

                            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());
                            //检测收款方是否存在 余额支付
                            if (!checkPaymentMethod(paymentGateway, payeeWallet)) {
                                response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                                return new ResponseEntity(response, HttpStatus.OK);
                            }
                            //检测付款方是否存在
                            if (!checkPaymentMethod(paymentGateway, payerOrgWalletList.get(i))) {
                                response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                                return new ResponseEntity(response, HttpStatus.OK);
                            }
                            break;
                        }
                    } else if (payeeWallet.getCurrency().equals(CurrencyType.CNY.getId())) {
                        if (payeeOrganisation.getPrimaryCurrencyId().equals(payerOrgWalletList.get(i).getCurrency())) {
                            match = true;
                            payerWallet = payerOrgWalletList.get(i);

                            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());
                            //检测收款方是否存在 余额支付
                            if (!checkPaymentMethod(paymentGateway, payeeWallet)) {
                                response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                                return new ResponseEntity(response, HttpStatus.OK);
                            }
                            //检测付款方是否存在
                            if (!checkPaymentMethod(paymentGateway, payerOrgWalletList.get(i))) {
                                response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                                return new ResponseEntity(response, HttpStatus.OK);
                            }
                            break;
                        }
                    } else {
                        if (payeeWallet.getCurrency().equals(payerOrgWalletList.get(i).getCurrency())) {
                            match = true;
                            payerWallet = payerOrgWalletList.get(i);

                            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());
                            //检测收款方是否存在 余额支付
                            if (!checkPaymentMethod(paymentGateway, payeeWallet)) {
                                response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                                return new ResponseEntity(response, HttpStatus.OK);
                            }
                            //检测付款方是否存在
                            if (!checkPaymentMethod(paymentGateway, payerOrgWalletList.get(i))) {
                                response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                                return new ResponseEntity(response, HttpStatus.OK);
                            }
                            break;
                        }
                    }

                }

                // Reached when no payer wallet passed the currency rules, including when the payer
                // has no wallets.
                if (!match) {
                    response.setCode(ResCode.APP_PAYMENT_PAYER_NO_CURRENCY_WALLET);
                    return new ResponseEntity(response, HttpStatus.OK);
                }

                MerchantType merchantType = payeeOrganisation.getMerchantType();
                response.setCode(ResCode.SUCCESS);
                response.setCurrency(payeeWallet.getCurrency());
                // For a CNY payee wallet, the payee organisation's primary currency is reported
                // instead, in line with the matching rules above.
                if (CurrencyType.CNY.getId().equals(payeeWallet.getCurrency())) {
                    response.setCurrency(payeeOrganisation.getPrimaryCurrencyId());
                }

                response.setPayeeAvatar(payeeOrganisation.getLogo());
                // Every merchant type other than COMPANY is shown as an individual.
                response.setPayeeIsIndividual(merchantType != MerchantType.COMPANY);
                response.setPayeeWalletName(payeeWallet.getAccountName());
                if (payerWallet != null) {
                    response.setPaymentMethods(new ArrayList<>());
                    String paymentMethod = payerWallet.getPaymentMethod();
                    if (StringUtils.isNotBlank(paymentMethod)) {
                        // The stored methods are comma-separated numeric type ids. A non-numeric
                        // entry or a space such as "1, 2" makes parseInt throw, and this method
                        // does not catch it. Ids outside the six listed here are skipped, and the
                        // output keeps the stored order.
                        String[] methods = paymentMethod.split(",");
                        for (String method : methods) {
                            int paymentTypeId = Integer.parseInt(method);
                            if(PaymentType.WECHAT.getCode() == paymentTypeId){
                                response.getPaymentMethods().add(PaymentType.WECHAT.getFlag());
                            }
                            if(PaymentType.ALIPAY.getCode() == paymentTypeId){
                                response.getPaymentMethods().add(PaymentType.ALIPAY.getFlag());
                            }
                            if(PaymentType.PAYEASE.getCode() == paymentTypeId){
                                response.getPaymentMethods().add(PaymentType.PAYEASE.getFlag());
                            }
                            if(PaymentType.FLO2CASH.getCode() == paymentTypeId){
                                response.getPaymentMethods().add(PaymentType.FLO2CASH.getFlag());
                            }
                            if(PaymentType.MISARA.getCode() == paymentTypeId){
                                response.getPaymentMethods().add(PaymentType.MISARA.getFlag());
                            }
                            if(PaymentType.DD.getCode() == paymentTypeId){
                                response.getPaymentMethods().add(PaymentType.DD.getFlag());
                            }
                        }
                    }
                }

                return new ResponseEntity(response, HttpStatus.OK);
            }
        }
        // Reached when the payee wallet or either organisation is not found.
        response.setCode(ResCode.FAIL);
        return new ResponseEntity(response, HttpStatus.OK);

    }
}
