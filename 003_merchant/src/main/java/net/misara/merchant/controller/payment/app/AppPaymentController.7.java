package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.EntityBase;
import net.misara.common.model.OrgWallet;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.controller.payment.app.request.AppMobileMD5Request;
import net.misara.merchant.controller.payment.app.request.AppStaticPayRequest;
import net.misara.merchant.controller.payment.app.request.AppTransferRequest;
import net.misara.merchant.controller.payment.app.response.AppMobileMD5Response;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletWithOrderResponse;
import net.misara.merchant.model.Customer;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.repository.CustomerMapper;
import net.misara.merchant.repository.StaticQrCodeMapper;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.impl.EventRegisterModule;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppPaymentController {

    private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

    /**
     * Both limits are kept as strings and parsed in getExceedInfo.
     */
    @Value("${payment.unverified.merchant.limit.amount}")
    private String paidAmountLimit;

    @Value("${payment.unverified.merchant.limit.count}")
    private String paidCountLimit;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private IGateWayDataModule gateWayDataModule;
    @Autowired
    private ConfigurationMapper configurationMapper;

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private IPermissionModule permissionModule;

    @Autowired
    private EventRegisterModule eventRegisterModule;

    @Autowired
    private CustomerMapper customerMapper;

    @Autowired
    private StaticQrCodeMapper staticQrCodeMapper;

    @RequestMapping(value = "/org/transfer/wallet/mobile_md5", method = RequestMethod.POST)
    public ResponseEntity<?> mobileMD5(@RequestBody AppMobileMD5Request request) {

        AppMobileMD5Response response = new AppMobileMD5Response();

        LoginContext loginContext = LoginContextHolder.getContext();

        // The customer is found by the mobile_md5 value the client sends. Every outcome of this
        // endpoint is HTTP 200, with the result carried in the code field.
        Customer customer = customerMapper.getCustomerByPhoneMD5(request.getMobile_md5());

        if (customer == null) {
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        OrgUser user = userDataModule.getOrgUser(customer.getUserId());

        if (user == null) {
            response.setCode(ResCode.USER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        Organisation payeeOrganisation = organisationModule.getOrg(user.getOrganisationId());
        if (payeeOrganisation == null) {
            response.setCode(ResCode.ORG_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        java.util.List<OrgWallet> payeeOrgWallets = organisationModule.getOrgWalletList(payeeOrganisation.getId());

        // The payee must have exactly one wallet; none or several gives WALLET_LIST_FAIL.
        if (payeeOrgWallets == null || payeeOrgWallets.size() != 1) {
            response.setCode(ResCode.WALLET_LIST_FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        OrgWallet orgWallet = payeeOrgWallets.get(0);
        Organisation payerOrganisation = organisationModule.getOrg(loginContext.getOrganisationId().intValue());
        OrgWallet payerOrgWallet = null;
        boolean isExist = false;
        java.util.List<OrgWallet> payerOrgWallets = organisationModule.getOrgWalletList(loginContext.getOrganisationId());
        // The first payer wallet that pairs with the payee wallet wins. If both are CNY, the two
        // organisations' primary currencies must match. If only one side is CNY, that side's
        // organisation primary currency must equal the other wallet's currency. Otherwise the two
        // wallet currencies must be equal.
        for (int i = 0; i < payerOrgWallets.size(); i++) {
            if (payerOrgWallets.get(i).getCurrency().equals(CurrencyType.CNY.getId())
                    && orgWallet.getCurrency().equals(CurrencyType.CNY.getId())) {
                if (payeeOrganisation.getPrimaryCurrencyId().equals(payerOrganisation.getPrimaryCurrencyId())) {
                    isExist = true;
                    payerOrgWallet = payerOrgWallets.get(i);

                    PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());

                    // Each matching branch checks both wallets against the MISARA gateway, payee
                    // first. A failure ends the request at once instead of trying later payer
                    // wallets.
                    if (!checkPaymentMethod(paymentGateway, orgWallet)) {
                        response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    if (!checkPaymentMethod(paymentGateway, payerOrgWallets.get(i))) {
                        response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    break;
                }
            } else if (payerOrgWallets.get(i).getCurrency().equals(CurrencyType.CNY.getId())) {

                if (payerOrganisation.getPrimaryCurrencyId().equals(orgWallet.getCurrency())) {
                    isExist = true;
                    payerOrgWallet = payerOrgWallets.get(i);

                    PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());

                    if (!checkPaymentMethod(paymentGateway, orgWallet)) {
                        response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    if (!checkPaymentMethod(paymentGateway, payerOrgWallets.get(i))) {
                        response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    break;
                }
            } else if (orgWallet.getCurrency().equals(CurrencyType.CNY.getId())) {
                if (payeeOrganisation.getPrimaryCurrencyId().equals(payerOrgWallets.get(i).getCurrency())) {
                    isExist = true;
                    payerOrgWallet = payerOrgWallets.get(i);

                    PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());

                    if (!checkPaymentMethod(paymentGateway, orgWallet)) {
                        response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    if (!checkPaymentMethod(paymentGateway, payerOrgWallets.get(i))) {
                        response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    break;
                }
            } else if (orgWallet.getCurrency().equals(payerOrgWallets.get(i).getCurrency())) {
                isExist = true;
                payerOrgWallet = payerOrgWallets.get(i);

                PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());

                if (!checkPaymentMethod(paymentGateway, orgWallet)) {
                    response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }

                if (!checkPaymentMethod(paymentGateway, payerOrgWallets.get(i))) {
                    response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }

                break;
            }
        }

        // No payer wallet paired with the payee wallet, so the payer has nothing in a usable
        // currency.
        if (!isExist) {
            response.setCode(ResCode.APP_PAYMENT_PAYER_NO_CURRENCY_WALLET);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        MerchantType type = payeeOrganisation.getMerchantType();

        response.setCode(ResCode.SUCCESS);
        response.setCurrency(orgWallet.getCurrency());
        // A CNY payee wallet is reported in the payee organisation's primary currency, so the
        // payer sees the currency that is actually settled.
        if (CurrencyType.CNY.getId().equals(orgWallet.getCurrency())) {
            response.setCurrency(payeeOrganisation.getPrimaryCurrencyId());
        }

        response.setAvatar(payeeOrganisation.getLogo());
        // Every merchant type other than COMPANY is reported as individual.
        response.setIndividual(type != MerchantType.COMPANY);
        response.setWalletName(orgWallet.getAccountName());
        response.setWalletId(orgWallet.getAccountCode());
        if (payerOrgWallet != null) {
            response.setPaymentMethods(new ArrayList<>());
            String paymentMethod = payerOrgWallet.getPaymentMethod();
            if (StringUtils.isNotBlank(paymentMethod)) {
                // Payment methods are stored as comma-separated numeric codes. Codes that match
                // none of the types below are skipped, and a code listed twice is added twice. A
                // non-numeric entry makes parseInt throw.
                String[] paymentList = paymentMethod.split(",");
                for (String s : paymentList) {
                    int paymentTypeId = Integer.parseInt(s);
                    if (PaymentType.WECHAT.getCode() == paymentTypeId) {
                        response.getPaymentMethods().add(PaymentType.WECHAT.getFlag());
                    }
                    if (PaymentType.ALIPAY.getCode() == paymentTypeId) {
                        response.getPaymentMethods().add(PaymentType.ALIPAY.getFlag());
                    }
                    if (PaymentType.PAYEASE.getCode() == paymentTypeId) {
                        response.getPaymentMethods().add(PaymentType.PAYEASE.getFlag());
                    }
                    if (PaymentType.FLO2CASH.getCode() == paymentTypeId) {
                        response.getPaymentMethods().add(PaymentType.FLO2CASH.getFlag());
                    }
                    if (PaymentType.MISARA.getCode() == paymentTypeId) {
                        response.getPaymentMethods().add(PaymentType.MISARA.getFlag());
                    }
                    if (PaymentType.DD.getCode() == paymentTypeId) {
                        response.getPaymentMethods().add(PaymentType.DD.getFlag());
                    }
                }
            }
        }

        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // Paid totals of a not yet active merchant against the configured limits; empty for active merchants
    private HashMap getExceedInfo(Organisation payeeOrganisation, BigDecimal paidAmount) {
        // Both limits are parsed from the properties on every call, so a non-numeric property
        // value throws here.
        final BigDecimal limitPaidAmount = new BigDecimal(paidAmountLimit);
        final int limitPaidCount = Integer.parseInt(paidCountLimit);
        return Option.of(payeeOrganisation)
                .filter(it -> !"Active".equalsIgnoreCase(it.getStatus()))
                .map(EntityBase::getId)
                .map(organisationModule::getSuccessPaid)
                .map(it -> HashMap.of("maximumPaidAmount", limitPaidAmount,
                                "maximumPaidCount", limitPaidCount,
                                "currentPaidAmount", it.getBigDecimalValue(),
                                "currentPaidCount", it.getLongValue(),
                                "exceed", it.getLongValue() >= limitPaidCount || Option.of(paidAmount).getOrElse(BigDecimal.ZERO)
                                        .add(it.getBigDecimalValue()).compareTo(limitPaidAmount) > 0
                        )
                ).getOrElse(HashMap.empty());
    }

    @PostMapping("/org/app/static/pay")
    public ResponseEntity<?> appPayForStatic(@RequestBody(required = false) AppStaticPayRequest request) {

        Gson gson = new Gson();
        LoginContext loginContext = LoginContextHolder.getContext();
        WalletToWalletResponse response = new WalletToWalletResponse();
        try {
            // Gson turns a null request into JsonNull, so logging happens before the null check
            // and still works for an empty body.
            JsonElement requestJson = gson.toJsonTree(request);
            if (requestJson.isJsonObject()) {
                // the payment password must not reach the log
                requestJson.getAsJsonObject().remove("paymentPassword");
            }
            log.info("AppPayForStatic: user id = " + loginContext.getUserId() + ", request = " + requestJson);
            if (request == null) {
                response.setCode(ResCode.APP_AUTH_PARAMETERS_MISSING);
                return ResponseEntity.ok(response);
            }

            ResCode code = request.checkParams();
            if (code != ResCode.SUCCESS) {
                response.setCode(code);
                return ResponseEntity.ok(response);
            }

            OrgUser user = userDataModule.getOrgUser(loginContext.getUserId());

            APPFuncType appFuncType = APPFuncType.Scan;
            PermissionEnum permissionFlag = PermissionEnum.ScanPay;

            // The payment password is checked before any wallet or organisation is looked up.
            code = userDataModule.checkPaymentPassword(user, request.getPaymentPassword());
            if (code != ResCode.SUCCESS) {
                response.setCode(code);
                return ResponseEntity.ok(response);
            }

            java.util.List<OrgWallet> orgWallets = organisationModule.getWalletByOrgAndUser(loginContext.getOrganisationId(), loginContext.getUserId());
            // The payer pays from the first wallet of this organisation and user. An empty list
            // throws, and the catch below answers FAIL.
            OrgWallet payerOrgWallet = orgWallets.get(0);

            log.info("AppPayForStatic: Start static pay from " + payerOrgWallet.getAccountCode() + " to " + request.getPayeeWalletId());

            OrgWallet payeeOrgWallet = organisationModule.getUserWallet(request.getPayeeWalletId());

            if (payeeOrgWallet == null || payeeOrgWallet.getDisabled() != 0) {
                response.setCode(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID);
                return ResponseEntity.ok(response);
            }

            // The configured value is compared to the account code as a string, not as a number.
            // Payee wallets at or above it must have an offline channel type. For example, "5000"
            // vs "40000" is not at or above, because '4' < '5'. Without the config entry, no
            // wallet is restricted.
            if (Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM"))
                    .map(Configuration::getSvalue)
                    .map(it -> it.compareTo(payeeOrgWallet.getAccountCode()) <= 0)
                    .getOrElse(false)
                    && !payeeOrgWallet.getChannelType().toLowerCase().contains("offline")) {
                log.error("Create order failed. default wallet " + payeeOrgWallet.getAccountCode() + " is not for offline");
                response.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
                return ResponseEntity.ok(response);
            }

            Organisation payeeOrganisation = organisationModule.getOrg(payeeOrgWallet.getOrganisationId().intValue());
            Organisation payerOrganisation = organisationModule.getOrg(loginContext.getOrganisationId().intValue());

            if (payeeOrganisation == null || payerOrganisation == null) {
                response.setCode(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID);
                return ResponseEntity.ok(response);
            }

            // EWALLET payers are checked per payment method and function. All other payers need
            // the ScanPay permission.
            if (payerOrganisation.getMerchantType() == MerchantType.EWALLET) {
                ResCode eCode = checkEwalletPermission(loginContext.getUserId(), request.getPaymentMethod(), appFuncType);
                if (eCode != ResCode.SUCCESS) {
                    response.setCode(eCode);
                    return ResponseEntity.ok(response);
                }
            } else {
                //verify permission
                if (!permissionModule.hasPermissionEx(user, permissionFlag)) {
                    response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                    return ResponseEntity.ok(response);
                }
            }
            // The limit check is applied to the payee organisation, using the amount being paid
            // now.
            HashMap paidInfo = getExceedInfo(payeeOrganisation, new BigDecimal(request.getAmount()));
            if ((Boolean) paidInfo.get("exceed").getOrElse(false)) {
                // This answer is a plain code map, not a WalletToWalletResponse. Because it comes
                // before the merchant-type check, a COMPANY payer paying an over-limit payee gets
                // this code instead.
                return ResponseEntity.ok(ResCode.generateMap(ResCode.UNVERIFIED_MERCHANT_EXCEED_LIMIT_TRANSACTION).toJavaMap());
            }

            if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
                response.setCode(ResCode.PAY_MERCHANT_TYPE);
                return ResponseEntity.ok(response);
            }

            WalletToWalletWithOrderResponse resp = null;

            String payeeId = organisationModule.getOrgAdminIDById(payeeOrgWallet.getOrganisationId());
            // The non-blank parts are joined with single spaces in the order particulars, code,
            // reference. For example, "INV", "", "42" gives "INV 42".
            String reference = String.join(" "
                    , List.of(request.getParticulars()).append(request.getCode()).append(request.getReference())
                            .filter(StringUtils::isNotBlank).toJavaList());

            // Only MISARA and DD are handled, compared case-insensitively. Any other method
            // leaves resp null, which is answered as FAIL below.
            if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                TransactionTypeEnum type = TransactionTypeEnum.StaticPay;
                resp = payByMisaraForStatic(
                        loginContext.getUserId(),
                        payerOrgWallet.getAccountCode(),
                        payeeId,
                        request.getPayeeWalletId(), new BigDecimal(request.getAmount()),
                        null,
                        request.getCoupons(),
                        true,
                        "",
                        reference,
                        type,
                        request.getNonce());
            } else if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                resp = payByDirectDebitForStatic(
                        loginContext.getUserId(),
                        payerOrgWallet.getAccountCode(),
                        payeeId, request.getPayeeWalletId(),
                        new BigDecimal(request.getAmount()),
                        null,
                        request.getCoupons(),
                        true,
                        "",
                        reference,
                        appFuncType,
                        request.getBankId(),
                        request.getNonce());
            }

            if (resp == null || resp.code != ResCode.SUCCESS.getCode()) {
                // The failure code from the payment result is passed on, or FAIL when no payment
                // ran.
                response.setCode(Option.of(resp).map(it -> it.code).getOrElse(ResCode.FAIL.getCode()).intValue());
                return ResponseEntity.ok(response);
            }

            // The QR code is marked used only after the payment succeeded, and only for a positive
            // id with a non-blank nonce. If no row has that id, this step is skipped without
            // error.
            if (request.getQrCodeId() != null && request.getQrCodeId() > 0 && StringUtils.isNoneBlank(request.getNonce())) {
                String orderId = resp.getOrder().getOrderId();
                Option.of(staticQrCodeMapper.getOneById(request.getQrCodeId())).forEach(it -> {
                    staticQrCodeMapper.useQrCode(request.getNonce(), it.getId(), request.getParticulars(), request.getReference(), request.getCode(), it.getPayerReference(), it.getMerchantReference());
                    // The nonce is tied to the new order id, and then the QR code's payer and
                    // merchant references are copied onto that order.
                    staticQrCodeMapper.updateUsed(request.getNonce(), orderId);
                    staticQrCodeMapper.updateMerchantReference(orderId, it.getPayerReference(), it.getMerchantReference());
                });
            }

            // Notifications and events are raised only once the order exists and any QR code
            // bookkeeping is done.
            sendWechatNotify(resp.getOrder().getOrderId());
            eventRegisterModule.DoEvent(MisaraEventType.USER_POST_PUSH, gson.toJson(resp.getOrder()));
            eventRegisterModule.DoEvent(MisaraEventType.PREPAID_ORDER, new Gson().toJson(resp.getOrder()));

            response.setTransactionId(resp.getOrder().getOrderId());
            response.setCode(ResCode.getEnum(resp.code));
            log.info("AppPayForStatic: End static pay from " + payerOrgWallet.getAccountCode() + " to " + request.getPayeeWalletId() + ", code = " + resp.code);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("AppPayForStatic: user id = " + (loginContext != null ? loginContext.getUserId() : "") + ", message = " + e.getMessage() + ", ex = " + String.join("\n", List.ofAll(Arrays.asList(e.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
            response.setCode(ResCode.FAIL);
            return ResponseEntity.ok(response);
        }
    }

    /**
     * Deprecated endpoint; always answers with APP_API_DEPRECATED.
     */
    @RequestMapping(value = "/org/transfer/wallet/towallet", method = RequestMethod.POST)
    public ResponseEntity<?> transfer(@RequestBody AppTransferRequest request) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

}
