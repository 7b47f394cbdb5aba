/*
 * Serves the mobile app's payment endpoints under /org for a logged-in organisation user: polling
 * a transaction's status, checking a scanned payee wallet, and creating payment orders for
 * invoices, static QR codes and virtual-goods orders. The three working order handlers share one
 * pipeline: build an AuthRequest (or let OrderGeneratorInApp build it), get a nonce back, attach
 * the caller's first wallet as payer, ask OrderGeneratorInApp for gateway data, and for the WeChat
 * method also create the order through the gateway's IPayment. Invoice and goods orders first pass
 * a channel-type check and a per-wallet amount limit. Business failures come back as a ResCode in
 * an HTTP 200 body; only a failed checkData() gives 400.
 */
package net.misara.merchant.controller.organisation;

import com.google.gson.Gson;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.common.domain.GatewayEnum;
import net.misara.merchant.common.utils.UTCTime;
import net.misara.merchant.controller.organisation.requestbody.AppCreateOrderRequest;
import net.misara.merchant.controller.organisation.requestbody.AppGoodsCreateOrderRequest;
import net.misara.merchant.controller.organisation.requestbody.AppInvoiceCreateOrderRequest;
import net.misara.merchant.controller.organisation.requestbody.AppStaticCreateOrderRequest;
import net.misara.merchant.controller.organisation.requestbody.ScanVerifyRequest;
import net.misara.merchant.controller.organisation.responsebody.ResponseQueryTxnBody;
import net.misara.merchant.controller.payment.app.response.APPVerifyResponse;
import net.misara.merchant.controller.payment.app.response.VirtualGoodItemAndQuantity;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.PaymentFactory;
import net.misara.merchant.controller.payment.schema.AuthRequest;
import net.misara.merchant.controller.payment.schema.AuthResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.controller.payment.schema.ResponseGateWayData;
import net.misara.merchant.controller.payment.util.OrderGeneratorInApp;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.StaticQrCodeMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.service.AppVoucherService;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller whose handlers read the caller's organisation and user from LoginContextHolder,
 * so they expect a login context to be set for the request thread before they run.
 */
@RestController
@RequestMapping("/org")
public class MisaraAppController {

    private static final Logger log = LoggerFactory.getLogger(MisaraAppController.class);

    /**
     * Used as the callback_url of every invoice order built in appInvoiceCreateOrder.
     */
    @Value("${misara.self.notification.url}")
    private String SELF_NOTIFICATION_URL;

    /**
     * Used as the invoice order's return_url only when the invoice has no return URL of its own.
     */
    @Value("${misara.self.confirmation.url}")
    private String SELF_CONFIRMATION_URL;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private ConfigurationMapper configurationMapper;

    @Autowired
    private OrderGeneratorInApp orderGeneratorInApp;

    @Autowired
    private InvoiceMapper invoiceMapper;

    @Autowired
    private VirtualGoodsMapper virtualGoodsMapper;

    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    @Autowired
    private StaticQrCodeMapper staticQrCodeMapper;

    @Autowired
    private PaymentFactory paymentFactory;

    @Autowired
    private AppVoucherService appVoucherService;

    /**
     * Returns the status of a transaction order, optionally blocking until it settles. With
     * is_block absent or not "1" it reads the status once; with "1" it re-reads every 3 seconds
     * until the status is success, fail or canceled, or until 60 reads have been made.
     */
    @RequestMapping(value = "/app/query", method = RequestMethod.GET)
    ResponseQueryTxnBody queryTransaction(@RequestParam(value = "order_id", required = true) String order_id,
                                          @RequestParam(value = "is_block", required = false)String isBlock) {

        ResponseQueryTxnBody response = new ResponseQueryTxnBody();
        // Seconds slept between reads; with 60 reads, a blocking call whose order stays pending
        // makes 59 sleeps and returns after about 177 seconds.
        int interval = 3;
        int retries = 60;
        int count = 0;
        while (true) {
            // Re-read on every pass, so a status change made by another request between reads is
            // picked up.
            TransactionStatus status = getTxnStatus(order_id);
            if (status != null) {
                // The status named "success" is reported as "paid"; every other status is reported
                // by its enum name.
                response.setStatus(status.name().equals("success")? "paid": status.name());
            }else {
                // An unknown order id ends the loop at once with no status set, even when blocking
                // was requested.
                response.setCode(ResCode.ORDER_NOT_EXIST);
                break;
            }

            // Because of short-circuiting, count is only incremented when the status is not final
            // and is_block is "1"; a non-blocking call breaks here before reaching ++count.
            if(status.name().equals("success") || status.name().equals("fail") || status.name().equals("canceled")
                    || isBlock==null || !isBlock.equals("1") || ++count>=retries){
                break;
            }

            try {
                Thread.sleep(1000 * interval);
            }catch (InterruptedException e) {
                // An interrupt is only printed; the loop goes on and the next pass re-reads the
                // status.
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Looks up the wallet a scanned code points to and tells the payer whether and how it can be
     * paid: currency, payee avatar and name, whether the payee is an individual, and which payment
     * methods the wallet accepts. Every outcome is returned with HTTP 200 and a ResCode.
     */
    @RequestMapping(value = "/app/scan/verify", method = RequestMethod.POST)
    public ResponseEntity<?> scanVerify(@RequestBody ScanVerifyRequest request) {
        LoginContext context = LoginContextHolder.getContext();

        APPVerifyResponse response = new APPVerifyResponse();

        // A null wallet falls through to the final else and answers FAIL rather than a not-found
        // code.
        OrgWallet payeeWallet = organisationModule.getUserWallet(request.getPayeeWalletId());

        if (payeeWallet != null) {
            // Can not pay channel-disabled wallet
            if(payeeWallet.getDisabled() > 0){
                response.setCode(ResCode.WALLET_NOT_ENABLED);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            log.info("payee's orgIdd: " + payeeWallet.getOrganisationId() + ", payer's orgId: " + context.getOrganisationId());
            // 付款人的账号不是收款人账号
            if (payeeWallet.getOrganisationId().intValue() == context.getOrganisationId().intValue()) {
                response.setCode(ResCode.APP_PAYMENT_PAYER_PAYEE_WALLET_ORG_DIFF);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // The payee organisation is used below without a null check, so a wallet whose
            // organisation cannot be loaded ends in an exception.
            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId());

            // A CNY wallet reports the payee organisation's primary currency instead of CNY; any
            // other wallet reports its own currency.
            if (CurrencyType.CNY.getId().equals(payeeWallet.getCurrency())) {
                response.setCurrency(payeeOrganisation.getPrimaryCurrencyId());
            } else {
                response.setCurrency(payeeWallet.getCurrency());
            }

            response.setPayeeAvatar(payeeOrganisation.getLogo());
            // Every merchant type other than COMPANY is reported as an individual.
            response.setPayeeIsIndividual(payeeOrganisation.getMerchantType() != MerchantType.COMPANY);
            response.setPayeeWalletName(payeeWallet.getAccountName());

            // Starts empty so that a blank paymentMethod gives an empty list rather than null.
            response.setPaymentMethods(new ArrayList<>());
            String paymentMethod = payeeWallet.getPaymentMethod();
            if (StringUtils.isNotBlank(paymentMethod)) {
                // The wallet stores its methods as comma-separated numeric PaymentType codes; each
                // code is mapped to that type's flag in the stored order, and codes matching none
                // of the five types are skipped. A non-numeric entry makes parseInt throw, which
                // this method does not catch.
                String[] methods = paymentMethod.split(",");
                for (String method : methods) {
                    int paymentTypeId = Integer.parseInt(method);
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
                }
            }

            response.setCode(ResCode.SUCCESS);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } else {
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
    }

    /**
     * Starts payment of an existing invoice by the logged-in user. The invoice must exist, not be
     * canceled, not be expired and not already be paid; it is then marked PENDING, turned into an
     * AuthRequest, checked against the payee wallet's channel type and amount limit, and passed
     * through the shared nonce and gateway steps with the caller's first wallet as payer.
     */
    @RequestMapping(value = "/app/invoice/create_order", method = RequestMethod.POST)
    public ResponseEntity<?> appInvoiceCreateOrder(@RequestBody AppInvoiceCreateOrderRequest appInvoiceCreateOrderRequest, HttpServletRequest httpServletRequest) {
        ResponseGateWayData responseGateWayData = new ResponseGateWayData();

        if (!appInvoiceCreateOrderRequest.checkData()){
            responseGateWayData.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity(responseGateWayData, HttpStatus.BAD_REQUEST);
        }

        String invoiceId = appInvoiceCreateOrderRequest.getInvoice_id();

        // Looked up by invoice_id alone, with no check that the invoice belongs to the caller.
        Invoice invoice = invoiceMapper.findOne(invoiceId);
        if (invoice == null) {
            log.error("Query invoice detail failed. [{}]", invoiceId);
            responseGateWayData.setCode(ResCode.TRANSACTION_QUERY_INVOICE_DETAIL_ERROR);
            return new ResponseEntity(responseGateWayData, HttpStatus.OK);
        }

        if (invoice.getCancelStatus() != null && invoice.getCancelStatus() > 0) {
            log.error("Query invoice has be canceled. [{}]", invoiceId);
            responseGateWayData.setCode(ResCode.INVOICE_HAS_BEEN_CANCELED);
            return new ResponseEntity(responseGateWayData, HttpStatus.OK);
        }

        // The expiry check only runs when a period is set and positive. The creation date is
        // compared with the date returned for that many seconds; a creation date earlier than it
        // means expired.
        if (invoice.getPeriodTime() != null) {
            try {
                Date orderDate = UTCTime.string2Date(invoice.getCreateDate());
                Integer time = Integer.parseInt(invoice.getPeriodTime());
                if (time > 0) {
                    Date expiredDate = net.misara.common.util.UTCTime.getUTCTimeOutBySeconds(time);
                    if (orderDate.compareTo(expiredDate) < 0) {
                        log.error("invoice expired. order create date : [{}], expired date : [{}]",
                                invoice.getCreateDate(), UTCTime.date2String(expiredDate));
                        responseGateWayData.setCode(ResCode.INVOICE_EXPIRED);
                        return new ResponseEntity(responseGateWayData, HttpStatus.OK);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both PAID and SUCCESS count as already paid; every other status may be paid again.
        if (invoice.getStatus().equals(InvoiceStatusEnum.PAID.getCode())
                || invoice.getStatus().equals(InvoiceStatusEnum.SUCCESS.getCode())) {
            log.warn("Invoice has been paid. [{}]", invoiceId);
            responseGateWayData.setCode(ResCode.INVOICE_HAS_BEEN_PAID);
            return new ResponseEntity(responseGateWayData, HttpStatus.OK);
        } else {
            // The invoice is marked PENDING before the wallet and gateway checks, so it stays
            // PENDING when any later step of this method returns a failure.
            Invoice param = new Invoice();
            param.setOrderId(invoice.getOrderId());
            param.setStatus(InvoiceStatusEnum.PENDING.getCode());
            param.setModifyDate(UTCTime.getUTCTime());
            invoiceMapper.update(param);

            AuthRequest input = new AuthRequest();
            input.setProduct_type(TransactionTypeEnum.Invoice.getDesc());
            // The amount is passed as a string; the amount-limit check below parses it back into a
            // BigDecimal.
            input.setAmount(invoice.getAmount().toString());
            input.setMerchant_reference(invoice.getOrderId());
            String paymentMethod = appInvoiceCreateOrderRequest.getPayment_method();
            input.setPayment_method(paymentMethod);
            input.setIp(getClientIp(httpServletRequest));
            if (invoice.getReturnUrl() != null && invoice.getReturnUrl().length() > 0) {
                input.setReturn_url(invoice.getReturnUrl());
            }else {
                input.setReturn_url(SELF_CONFIRMATION_URL);
            }
            input.setCallback_url(SELF_NOTIFICATION_URL);
            input.setUser_id(invoice.getUserId());
            input.setWallet_id(invoice.getWalletCode());
            // Version "2.0" and present_qr "1" are fixed values for every invoice order built
            // here.
            input.setVersion("2.0");
            input.setPresent_qr("1");

            // The product name is the invoice description, or the wallet name when the description
            // is blank.
            if (StringUtils.isNotBlank(invoice.getDescription())) {
                input.setProduct_name(invoice.getDescription());
            } else {
                input.setProduct_name(invoice.getWalletName());
            }
            input.setSource(appInvoiceCreateOrderRequest.getSource());
            input.setPay_currency(CurrencyType.getEnum(invoice.getCurrency()).getDescEng());
            OrgWallet orgWallet = organisationModule.getWalletByCode(input.getWallet_id());
            // Applies only when the CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM setting exists and its
            // value is less than or equal to the wallet code as strings. Example: setting "W100",
            // wallet "W200" gives a negative compareTo, so the wallet must have "offline" in its
            // channel type. The comparison is lexicographic, so setting "W9" against wallet "W10"
            // compares greater and the check is skipped.
            if (Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM"))
                    .map(Configuration::getSvalue)
                    .map(it -> it.compareTo(orgWallet.getAccountCode()) <= 0)
                    .getOrElse(false)
                    && !orgWallet.getChannelType().toLowerCase().contains("offline")) {
                log.error("Create order failed. default wallet " + orgWallet.getAccountCode() + " is not for offline");
                responseGateWayData.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
                return new ResponseEntity(responseGateWayData, HttpStatus.OK);
            }
            // A null limit means no limit; otherwise the order is refused only when the limit is
            // strictly below the amount. Example: limit 100 allows an amount of 100 but refuses
            // 100.01.
            if (Option.of(orgWallet.getAmountLimitation()).map(it -> it.compareTo(new BigDecimal(input.getAmount())) < 0).getOrElse(false)) {
                responseGateWayData.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
                return new ResponseEntity(responseGateWayData, HttpStatus.OK);
            }
            // The payer is the logged-in organisation and user, not the invoice's user; the
            // invoice user only goes into the AuthRequest.
            Integer orgId = LoginContextHolder.getContext().getOrganisationId();
            String userId = LoginContextHolder.getContext().getUserId();
            // Creates the order and returns a nonce that the gateway step below needs; any
            // non-success code is passed back as the matching ResCode.
            AuthResponse authResponse = orderGeneratorInApp.dealWithRes(input, userId,false);

            if (authResponse.getCode() == ResCode.SUCCESS.getCode()) {
                RequestGatewayData param1 = new RequestGatewayData();
                param1.setNonce(authResponse.getNonce());
                // The header is lower-cased before being passed on, so later checks on it can
                // match without regard to case.
                if (StringUtils.isNotBlank(httpServletRequest.getHeader("user-agent"))) {
                    param1.setUserAgent(httpServletRequest.getHeader("user-agent").toLowerCase());
                }

                // The payer wallet is the first one returned for the caller's organisation and
                // user; with none, the order fails with WALLET_NOT_EXIST even though the nonce has
                // been issued.
                OrgWallet ownWallet = getDefaultWallet(orgId, userId);

                if (ownWallet != null) {
                    param1.setPayOrgId(orgId);
                    param1.setPayAccountId(ownWallet.getAccountCode());

                    responseGateWayData = orderGeneratorInApp.gatewaydata(param1);
                    if (responseGateWayData.getCode() == ResCode.SUCCESS.getCode()) {
                        // Only the WeChat method needs a second call to create the order at the
                        // gateway; other methods return the gateway data from OrderGeneratorInApp
                        // as is.
                        if (GatewayEnum.WECHAT.getFlag().equals(paymentMethod)) {

                            IPayment payment = paymentFactory.getPaymentWay(responseGateWayData.getPaydata().getGateway());
                            IUnifiedOrderResponse response = payment.createOrder(responseGateWayData.getGatewaydata(),
                                    responseGateWayData.getGateway_url(), responseGateWayData.getPaydata().getReturnUrl(),
                                    responseGateWayData.getPaydata().getCurrency());

                            // A non-zero gateway error code replaces SUCCESS with the matching
                            // ResCode, but the body is still sent with HTTP 200.
                            if (response != null && response.getErrorCode() != 0) {
                                responseGateWayData.setCode(ResCode.getEnum(response.getErrorCode()));
                            }

                            // The gateway data is replaced by the WeChat response in every case,
                            // including when that response is null.
                            responseGateWayData.setGatewaydata(response);

                        }
                        return new ResponseEntity(responseGateWayData, HttpStatus.OK);
                    } else {
                        log.error("invoice create order failed. errorCode:[{}], errorMessage:[{}]", responseGateWayData.getCode(), responseGateWayData.getMessage());
                        return new ResponseEntity(responseGateWayData, HttpStatus.OK);
                    }
                } else {
                    log.error("create order failed. no default wallet, orgId:{}, userId:{}", orgId, userId);
                    responseGateWayData.setCode(ResCode.WALLET_NOT_EXIST);
                    return new ResponseEntity(responseGateWayData, HttpStatus.OK);
                }
            } else {
                responseGateWayData.setCode(ResCode.getEnum(authResponse.getCode()));
                return new ResponseEntity(responseGateWayData, HttpStatus.OK);
            }
        }
    }

    /**
     * Creates a payment order for a static QR code or static payment request; building and
     * validating the order is left to processOAppOrderForStatic, then the shared nonce and gateway
     * steps run. The whole body runs inside one try, so any exception becomes FAIL with HTTP 200
     * instead of an error status.
     */
    @PostMapping("/app/static/create-order")
    public ResponseEntity<?> createOrderForStatic(@RequestBody(required = false) AppStaticCreateOrderRequest request,
                                                  HttpServletRequest httpServletRequest) {
        Gson gson = new Gson();
        LoginContext loginContext = LoginContextHolder.getContext();

        ResponseGateWayData responseGateWaydata = new ResponseGateWayData();

        try {
            // The request is logged as JSON before the null check; Gson serialises a null request
            // without failing.
            log.info("StaticCreateOrder: user id = " + loginContext.getUserId() + ", request = " + gson.toJson(request));

            if (request == null) {
                responseGateWaydata.setCode(ResCode.APP_AUTH_PARAMETERS_MISSING);
                return ResponseEntity.ok(responseGateWaydata);
            }

            // checkParams returns SUCCESS or the specific ResCode to send back, so the first
            // failed parameter decides the reply.
            ResCode resCode = request.checkParams();
            if (resCode != ResCode.SUCCESS) {
                responseGateWaydata.setCode(resCode);
                return ResponseEntity.ok(responseGateWaydata);
            }

            AuthResponse authResponse = orderGeneratorInApp.processAppOrderForStatic(request, loginContext, getClientIp(httpServletRequest), true);

            if (authResponse.getCode() == ResCode.SUCCESS.getCode()) {
                RequestGatewayData param = new RequestGatewayData();
                param.setNonce(authResponse.getNonce());
                if (StringUtils.isNotBlank(httpServletRequest.getHeader("user-agent"))) {
                    param.setUserAgent(httpServletRequest.getHeader("user-agent").toLowerCase());
                }

                OrgWallet ownWallet = getDefaultWallet(loginContext.getOrganisationId(), loginContext.getUserId());

                if (ownWallet != null) {
                    param.setPayOrgId(loginContext.getOrganisationId());
                    param.setPayAccountId(ownWallet.getAccountCode());
                    // The response object is replaced by the gateway result, so from here on its
                    // code and paydata come from OrderGeneratorInApp.
                    responseGateWaydata = orderGeneratorInApp.gatewaydata(param);
                    if (responseGateWaydata.getCode() == ResCode.SUCCESS.getCode()) {

                        if (GatewayEnum.WECHAT.getFlag().equals(request.getPaymentMethod())) {
                            IPayment payment = paymentFactory.getPaymentWay(responseGateWaydata.getPaydata().getGateway());
                            IUnifiedOrderResponse unifiedOrderResponse = payment.createOrder(responseGateWaydata.getGatewaydata(),
                                    responseGateWaydata.getGateway_url(), responseGateWaydata.getPaydata().getReturnUrl(),
                                    responseGateWaydata.getPaydata().getCurrency());

                            if (unifiedOrderResponse != null && unifiedOrderResponse.getErrorCode() != 0) {
                                responseGateWaydata.setCode(ResCode.getEnum(unifiedOrderResponse.getErrorCode()));
                            }

                            responseGateWaydata.setGatewaydata(unifiedOrderResponse);

                        }

                        // Links the order to its QR code only when a positive qrCodeId was sent
                        // and a nonce exists; an id with no stored QR code is skipped without
                        // error, and so is any WeChat error code set above.
                        if (request.getQrCodeId() != null && request.getQrCodeId() > 0 && StringUtils.isNotBlank(param.getNonce())) {
                            String orderId = responseGateWaydata.getPaydata().getOrderId();
                            Option.of(staticQrCodeMapper.getOneById(request.getQrCodeId())).forEach(it -> {
                                // The three updates record the use under the nonce with the
                                // payer's particulars, reference and code, then attach the new
                                // order id, then copy the QR code's payer and merchant references
                                // onto that order; updateUsed and updateMerchantReference both
                                // look up by values set earlier, so the order matters.
                                staticQrCodeMapper.useQrCode(authResponse.getNonce(),
                                        it.getId(),
                                        request.getParticulars(),
                                        request.getReference(),
                                        request.getCode(),
                                        it.getPayerReference(),
                                        it.getMerchantReference());
                                staticQrCodeMapper.updateUsed(param.getNonce(), orderId);
                                staticQrCodeMapper.updateMerchantReference(orderId, it.getPayerReference(), it.getMerchantReference());
                            });
                        }

                        return ResponseEntity.ok(responseGateWaydata);

                    } else {
                        log.error("StaticCreateOrder: user id = " + loginContext.getUserId() +
                                ", request = " + gson.toJson(request) +
                                ", create order failed. errorCode: " + responseGateWaydata.getCode() +
                                ", errorMessage: " + responseGateWaydata.getMessage());
                        return ResponseEntity.ok(responseGateWaydata);
                    }
                } else {
                    log.error("StaticCreateOrder: user id = " + loginContext.getUserId() +
                            ", request = " + gson.toJson(request) +
                            ", create order failed, user does not have a default wallet");
                    responseGateWaydata.setCode(ResCode.WALLET_NOT_EXIST);
                    return ResponseEntity.ok(responseGateWaydata);
                }
            } else {
                responseGateWaydata.setCode(ResCode.getEnum(authResponse.getCode()));
                return ResponseEntity.ok(responseGateWaydata);
            }
        } catch (Exception ex) {
            // The login context may be null here if the failure came from reading it, so the user
            // id falls back to an empty string.
            log.error("StaticCreateOrder: user id = " + (loginContext != null ? loginContext.getUserId() : "") +
                    ", message = " + ex.getMessage() +
                    ", ex = " + List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).mkString("\n"));

            responseGateWaydata.setCode(ResCode.FAIL);
            return ResponseEntity.ok(responseGateWaydata);
        }
    }


    /**
     * Accepts the old order-creation request but creates nothing; every call gets the
     * APP_API_DEPRECATED code as a map in an HTTP 200 body.
     */
    @RequestMapping(value = "/app/create_order", method = RequestMethod.POST)
    public ResponseEntity<?> appCreateOrder(@RequestBody AppCreateOrderRequest appCreateOrderRequest, HttpServletRequest httpServletRequest) {
        return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_API_DEPRECATED).toJavaMap());
    }

    /**
     * Pays for a virtual-goods order the logged-in user created earlier. The total is computed
     * from stored goods prices, not sent by the client; the first good decides the payee wallet
     * and currency, and after the gateway step the goods order is linked to the new transaction
     * order.
     */
    @RequestMapping(value = "/app/goods/create_order", method = RequestMethod.POST)
    public ResponseEntity<?> appGoodsCreateOrder(@RequestBody AppGoodsCreateOrderRequest appGoodsCreateOrderRequest, HttpServletRequest httpServletRequest) {
        ResponseGateWayData responseGateWayData = new ResponseGateWayData();
        if (!appGoodsCreateOrderRequest.checkData()) {
            responseGateWayData.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity(responseGateWayData, HttpStatus.BAD_REQUEST);
        }
        // 获取登录用户
        String userId = LoginContextHolder.getContext().getUserId();
        final Integer orgId = LoginContextHolder.getContext().getOrganisationId();

        String virtualGoodsOrderId = appGoodsCreateOrderRequest.getOrder_id();
        // Looked up by order id and user id together, so a user can only pay for their own goods
        // order.
        VirtualGoodsOrder virtualGoodsOrder = virtualGoodsOrderMapper.selectOne(virtualGoodsOrderId, userId);
        if (virtualGoodsOrder == null) {
            log.error("Query virtual goods order failed. [{}]", virtualGoodsOrderId);
            responseGateWayData.setCode(ResCode.APP_MALL_ORDER_NOT_EXIST);
            return new ResponseEntity(responseGateWayData, HttpStatus.OK);
        } else if (!virtualGoodsOrder.getStatus().equals(VirtualGoodsOrderStatus.CREATED.getCode())) {
            log.error("goods order has been paid or failed. [{}]", virtualGoodsOrderId);
            responseGateWayData.setCode(ResCode.APP_MALL_ORDER_STATUS_ERROR);
            return new ResponseEntity(responseGateWayData, HttpStatus.OK);
        }
        java.util.List<VirtualGoods> virtualGoodList = new ArrayList<>();
        BigDecimal totalAmount = BigDecimal.ZERO;
        try {
            // Single-good categories: the order holds one item id and a quantity, and the total is
            // price times quantity. Example: price 12.50 and quantity 3 give 37.50.
            if (virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.DIGITAL_CODE.getCode())
                || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.PRE_COUPON.getCode())
                || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.GIFT_CARD.getCode())
                || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
                VirtualGoods virtualGoods = virtualGoodsMapper.findOne(virtualGoodsOrder.getItemId());
                if (virtualGoods == null) {
                    log.error("goods not exist, order id: " + virtualGoodsOrderId);
                    responseGateWayData.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
                    return new ResponseEntity(responseGateWayData, HttpStatus.OK);
                }
                virtualGoodList.add(virtualGoods);
                totalAmount = virtualGoods.getPrice().multiply(BigDecimal.valueOf(virtualGoodsOrder.getQuantity()));
            } else if (virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())
                    || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
                    || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())
                    || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())
                    || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.CLAW_CRANE.getCode())){

                if (StringUtils.isBlank(virtualGoodsOrder.getItems())) {
                    responseGateWayData.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
                    return ResponseEntity.ok(responseGateWayData);
                }
                VirtualGoodItemAndQuantity[] items = new Gson().fromJson(virtualGoodsOrder.getItems(), VirtualGoodItemAndQuantity[].class);
                if (ArrayUtils.isEmpty(items)) {
                    responseGateWayData.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
                    return ResponseEntity.ok(responseGateWayData);
                }
                // Ids are de-duplicated before the lookup, so each good is fetched and priced
                // once.
                java.util.List<Integer> itemIds = Arrays.stream(items).map(VirtualGoodItemAndQuantity::getItemId)
                        .distinct().collect(Collectors.toList());
                java.util.List<VirtualGoods> vgs = virtualGoodsMapper.findByIds(itemIds);

                log.debug("itemIds count =>>>>>>>>>> " + itemIds.size());
                StringBuilder itemIdsStr = new StringBuilder();
                for (Integer itemId : itemIds) {
                    itemIdsStr.append(itemId).append(" ");
                }
                log.debug("itemIds =>>>>>>>>> " + itemIdsStr);

                // Also covers a null result from findByIds.
                if (CollectionUtils.isEmpty(vgs)) {
                    responseGateWayData.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
                    return ResponseEntity.ok(responseGateWayData);
                }

                if (vgs.size() == 0) {
                    log.debug("vgs count =>>>>>>>>>> 0");
                } else {
                    log.debug("vgs count =>>>>>>>>>> " + vgs.size());
                }
                StringBuilder vgsStr = new StringBuilder();
                for (VirtualGoods vg : vgs) {
                    vgsStr.append("vgId: ").append(vg.getId()).append(" ");
                }
                log.debug("vgs =========> "+vgsStr);

                for (VirtualGoods vg : vgs) {
                    // A null or negative price fails the whole order; a price of zero is accepted.
                    if (vg.getPrice() == null || vg.getPrice().compareTo(BigDecimal.ZERO) < 0) {
                        log.debug("VG Alipay/Wechat: vg id = " + vg.getId() +
                                ", vg price = " + vg.getPrice() +
                                " is null or less than zero");
                        responseGateWayData.setCode(ResCode.FAIL);
                        return ResponseEntity.ok(responseGateWayData);
                    }
                    // Takes the quantity from the first array entry with this good's id, so if the
                    // JSON lists the same id twice only the first quantity counts.
                    int quantity = Arrays.stream(items).filter(i -> i.getItemId().equals(vg.getId()))
                            .collect(Collectors.toList()).get(0).getQuantity();
                    log.debug("get price =========> " + "quantity "+quantity+" vgId "+vg.getId());
                    BigDecimal vgAmount = vg.getPrice().multiply(BigDecimal.valueOf(quantity));
                    log.debug("get price =========> " + vgAmount);
                    // The total only covers goods returned by findByIds; ids in the JSON with no
                    // stored good add nothing. Example: 10.00 x 2 plus 5.50 x 1 gives 25.50.
                    totalAmount = totalAmount.add(vgAmount);
                    virtualGoodList.add(vg);
                }
                log.debug("total amount price =========> " + totalAmount);
            }

            String callbackUrl;
            // An explicit isUnified flag, or one of the listed categories, selects the
            // unified-order callback; every other category gets the voucher callback for its
            // category.
            if (appGoodsCreateOrderRequest.getIsUnified() != null && appGoodsCreateOrderRequest.getIsUnified()) {
                callbackUrl = appVoucherService.getUnifiedOrderCallbackUrl();
            } else if (virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())
                || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())
                || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())
                || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
                || virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())){
                callbackUrl = appVoucherService.getUnifiedOrderCallbackUrl();
            }
            else {
                callbackUrl = appVoucherService.getAppVoucherCallbackUrl(virtualGoodsOrder.getCategory());
            }

            AuthRequest input = new AuthRequest();
            input.setAmount(totalAmount.toString());
            input.setMerchant_reference(virtualGoodsOrderId);
            String paymentMethod = appGoodsCreateOrderRequest.getPayment_method();
            input.setPayment_method(paymentMethod);
            input.setIp(getClientIp(httpServletRequest));
            input.setWallet_id(virtualGoodList.get(0).getWalletId());
            // Builds the product name from the first good's name followed by the goods count, e.g.
            // name "Tea" with 3 goods gives "Tea等3个商品"; with no name it is just the count part.
            input.setProduct_name(Option.of(virtualGoodList.get(0)).flatMap(it -> Option.of(it.getProductName())).map(it -> it + "等").getOrElse("") + virtualGoodList.size() + "个商品");
            input.setCallback_url(StringUtils.isNotEmpty(callbackUrl) ? callbackUrl : "");
            input.setSource(appGoodsCreateOrderRequest.getSource());
            input.setPay_currency(virtualGoodList.get(0).getCurrency());
            input.setCoupons(appGoodsCreateOrderRequest.getCoupons());

            // The shipping fee is only sent for MALL orders with a positive fee and is passed
            // separately; it is not part of the computed amount used in the limit check below.
            if (virtualGoodsOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())
                    && virtualGoodsOrder.getShippingFee() != null && virtualGoodsOrder.getShippingFee().compareTo(BigDecimal.ZERO) > 0 ){
                input.setShippingFee(virtualGoodsOrder.getShippingFee());
            }

            OrgWallet orgWallet = organisationModule.getWalletByCode(input.getWallet_id());
            // Same threshold rule as for invoices, but goods orders require "online" in the
            // channel type instead of "offline".
            if (Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM"))
                    .map(Configuration::getSvalue)
                    .map(it -> it.compareTo(orgWallet.getAccountCode()) <= 0)
                    .getOrElse(false)
                    && !orgWallet.getChannelType().toLowerCase().contains("online")) {
                log.error("Create order failed. default wallet " + orgWallet.getAccountCode() + " is not for online");
                responseGateWayData.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
                return ResponseEntity.ok(responseGateWayData);
            }
            if (Option.of(orgWallet.getAmountLimitation()).map(it -> it.compareTo(new BigDecimal(input.getAmount())) < 0).getOrElse(false)) {
                responseGateWayData.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
                return ResponseEntity.ok(responseGateWayData);
            }

            log.debug("vg order create =========> "+input.toString());

            // From here the flow matches the invoice handler: nonce, payer wallet, gateway data
            // and, for WeChat, the gateway's own order.
            AuthResponse authResponse = orderGeneratorInApp.dealWithRes(input, userId, false);
            if (authResponse.getCode() == ResCode.SUCCESS.getCode()) {
                RequestGatewayData param = new RequestGatewayData();
                param.setNonce(authResponse.getNonce());
                if (StringUtils.isNotBlank(httpServletRequest.getHeader("user-agent"))) {
                    param.setUserAgent(httpServletRequest.getHeader("user-agent").toLowerCase());
                }

                OrgWallet ownWallet = getDefaultWallet(orgId, userId);
                if (ownWallet != null) {
                    param.setPayOrgId(orgId);
                    param.setPayAccountId(ownWallet.getAccountCode());
                    responseGateWayData = orderGeneratorInApp.gatewaydata(param);
                    if (responseGateWayData.getCode() == ResCode.SUCCESS.getCode()) {
                        if (GatewayEnum.WECHAT.getFlag().equals(paymentMethod)) {
                            IPayment payment = paymentFactory.getPaymentWay(responseGateWayData.getPaydata().getGateway());
                            IUnifiedOrderResponse response = payment.createOrder(responseGateWayData.getGatewaydata(), responseGateWayData.getGateway_url(),
                                    responseGateWayData.getPaydata().getReturnUrl(), responseGateWayData.getPaydata().getCurrency());
                            if (response != null && response.getErrorCode() != 0) {
                                responseGateWayData.setCode(ResCode.getEnum(response.getErrorCode()));
                            }

                            responseGateWayData.setGatewaydata(response);

                        }

                        // Links the goods order to the transaction order id so later payment
                        // results can find it; this runs even when the WeChat call above replaced
                        // the code with an error.
                        virtualGoodsOrderMapper.updateTxnId(virtualGoodsOrderId, responseGateWayData.getPaydata().getOrderId());
                        return ResponseEntity.ok(responseGateWayData);
                    } else {
                        log.error("invoice create order failed. errorCode:[{}], errorMessage:[{}]", responseGateWayData.getCode(), responseGateWayData.getMessage());
                        return ResponseEntity.ok(responseGateWayData);
                    }
                } else {
                    log.error("create order failed. no default wallet, orgId:{}, userId:{}", orgId, userId);
                    responseGateWayData.setCode(ResCode.WALLET_NOT_EXIST);
                    return ResponseEntity.ok(responseGateWayData);
                }
            } else {
                responseGateWayData.setCode(ResCode.getEnum(authResponse.getCode()));
                return ResponseEntity.ok(responseGateWayData);
            }
        } catch (Exception ex) {
            // Unlike the static handler, failures here are only logged at debug level before FAIL
            // is returned.
            log.debug("VG Alipay/Wechat: " +
                    " message = " + ex.getMessage() +
                    ", ex = " + List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).mkString("\n"));

            responseGateWayData.setCode(ResCode.FAIL);
            return ResponseEntity.ok(responseGateWayData);
        }
    }

    /**
     * Returns the first entry of X-Forwarded-For when that header is not blank, otherwise the
     * connection's remote address, trimmed in both cases. Example: a header of "A, B" gives "A".
     */
    private String getClientIp(HttpServletRequest request) {
        String clientIp = request.getRemoteAddr();
        String xForwardedFor = request.getHeader("X-FORWARDED-FOR");

        if (StringUtils.isNotBlank(xForwardedFor)) {
            String[] ipArr = xForwardedFor.split(",");
            clientIp = ipArr[0];
        }

        clientIp = clientIp.trim();
        return clientIp;
    }

    /**
     * Returns null when no transaction order has this id; queryTransaction uses that null to
     * report ORDER_NOT_EXIST.
     */
    private TransactionStatus getTxnStatus(String orderId) {
        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(orderId);
        if (transactionOrder != null) {
            return transactionOrder.getStatus();
        }

        return null;
    }

    /**
     * Picks the first wallet returned for the organisation and user as the payer wallet, or null
     * when the list is null or empty.
     */
    private OrgWallet getDefaultWallet(Integer orgId, String userId){
        java.util.List<OrgWallet> wallets = organisationModule.getWalletByOrgAndUser(orgId, userId);
        if(CollectionUtils.isNotEmpty(wallets)){
            return wallets.get(0);
        }
        return null;
    }
}
