/*
 * Serves the merchant invoice API under /v2: it creates, modifies, cancels, looks up, lists and
 * refunds invoices, and relays payment results to merchants. Every endpoint answers HTTP 200 and
 * reports its outcome through a ResCode in the body. Merchant calls are checked against a
 * MisaraSign signature keyed with the user's API key, then against a permission or organisation
 * match, before InvoiceMapper reads or writes the invoice. Lookups share getInvoiceInfo, which
 * sets the invoice token, counts payer opens and joins the linked transaction order. invoiceNotify
 * verifies a payment callback, then either settles a Daigou record or posts a re-signed result to
 * the invoice's notify URL.
 */
package net.misara.merchant.controller.payment;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.DaigouStatusEnum;
import net.misara.common.domain.InvoiceAttachment;
import net.misara.common.domain.InvoiceQueryCondition;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.InvoiceTypeEnum;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.BasicUUID;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.domain.PaymentNotification;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.QRCode.QrCodeGenHelper;
import net.misara.merchant.common.utils.QRCode.QrCodeRequest;
import net.misara.common.encrypt.Sha256;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.payment.invoice.Request.CRequestCancelInvoice;
import net.misara.merchant.controller.payment.invoice.Request.CRequestCreateInvoice;
import net.misara.merchant.controller.payment.invoice.Request.CRequestModifyInvoice;
import net.misara.merchant.controller.payment.invoice.Request.CRequestRefundInvoice;
import net.misara.merchant.controller.payment.invoice.Response.CResponseCancelInvoice;
import net.misara.merchant.controller.payment.invoice.Response.CResponseCreateInvoice;
import net.misara.merchant.controller.payment.invoice.Response.CResponseGetInvoice;
import net.misara.merchant.controller.payment.util.TransactionNosql;
import net.misara.merchant.model.OrgDaigou;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.FxRateMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgDaigouMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.IWalletPayEaseModule;
import net.misara.merchant.service.InvoiceService;
import net.misara.merchant.service.PricingService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Its only state is the injected collaborators and two configuration values, so one instance
 * serves all requests. Every handler builds its own response object.
 */
@RestController
@RequestMapping(value = "/v2")
public class InvoiceAPIController {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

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
    TransactionNosql transactionNosql;

    @Autowired
    IPermissionModule permissionModule;

    @Autowired
    PricingService pricingService;

    @Autowired
    FxRateMapper fxRateMapper;

    /**
     * Holds the invoice rows. findOne looks up by order id, findOneEx by customer order id within
     * one user, and updateEx or updateInvoiceEx write changes back.
     */
    @Autowired
    InvoiceMapper invoiceMapper;

    @Autowired OrgDaigouMapper orgDaigouMapper;

    /**
     * Used for the batch lookup in getInvoices and the order lookup in invoiceNotify.
     * Single-invoice order lookups go through transactionOrderModule.
     */
    @Autowired
    private TransactionOrderMapper transactionOrderMapper;

    @Autowired
    private InvoiceService invoiceService;

    @Value("${system.env}")
    private String SYSTEM_ENV;

    /**
     * Base of every invoice_url. The order id is appended directly with no separator, so the
     * configured value must already end where the id belongs: a base ending in /i/ and the id abc
     * give .../i/abc.
     */
    @Value("${invoice.frontend.url}")
    private String FRONTEND_URL;

    public static void main(String[] args) {


    }

    /**
     * the merchant can create a invoice
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/invoice", method = RequestMethod.POST)
    public ResponseEntity<?> createInvoice(@RequestBody CRequestCreateInvoice request) {
        // InvoiceService.createInvoice does all validation, signing and persistence. Whatever it
        // returns becomes the body with HTTP 200, so failures show only as codes inside it.
        return new ResponseEntity<>(invoiceService.createInvoice(request, false), HttpStatus.OK);
    }

    /**
     * the merchant can modify a invoice
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/invoice", method = RequestMethod.PUT)
    public ResponseEntity<?> modifyInvoice(@RequestBody CRequestModifyInvoice request) {

        // The create-invoice response type is reused here; it carries the invoice id, the URL and
        // an optional QR picture.
        CResponseCreateInvoice response = new CResponseCreateInvoice();

        // The expected signature is computed from the request object's own fields after paraFilter
        // drops those excluded from signing, keyed with the user's merchant API key. It is
        // compared with the sent signature case-insensitively.
        String merKey = userDataModule.getMerchantAPIKey(request.getUser_id());
        Map<String, String> allFields = MisaraSign.getAllFields(request);
        Map<String, String> fields = MisaraSign.paraFilter(allFields);
        String sign = MisaraSign.sign(fields, merKey);

        // The signature is checked before checkData here, the reverse of cancelInvoice. A badly
        // signed request with invalid data therefore reports SIGNATURE_ERROR.
        if (!sign.equalsIgnoreCase(request.signature)) {
            logger.error("sign  " + request.signature);
            response.setCode(ResCode.SIGNATURE_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // The full request, signature included, is logged as JSON only after it passes the
        // signature check.
        Gson gson = new Gson();
        String str = gson.toJson(request);
        logger.info(str);

        if (!request.checkData()) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Modification needs the INVOICE_OPERATE permission; cancelInvoice uses the same
        // permission.
        if (!permissionModule.hasPermission(request.getUser_id(), PermissionCode.INVOICE_OPERATE)) {
            response.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        Invoice invoice = null;
        // invoice_id wins when both identifiers are given. customer_order_id is resolved only
        // among the calling user's invoices through findOneEx. With neither identifier, invoice
        // stays null and the request ends with INVOICE_NOT_EXIST.
        if(request.getInvoice_id() != null) {
            invoice = invoiceMapper.findOne(request.getInvoice_id());
        } else if(request.getCustomer_order_id() != null){
            invoice = invoiceMapper.findOneEx(request.getCustomer_order_id(), request.getUser_id());
        }
        if (invoice == null) {
            response.setCode(ResCode.INVOICE_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        OrgUser user = userDataModule.getOrgUser(request.getUser_id());

        // Ownership is checked by organisation, not by user, so any user of the owning
        // organisation may change the invoice. An invoice with no organisation id is rejected as
        // well.
        if (user == null || invoice.getOrgId() == null || invoice.getOrgId().intValue() != user.getOrganisationId()) {
            logger.error("modifyInvoice getOrgUser failed, userId: {}, orderId: {}, customer_order_id: {}", request.getUser_id(), invoice.getOrderId(), invoice.getCustomerId());
            response.setCode(ResCode.USER_NOT_VALID);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Any positive cancel status counts as cancelled here, while cancelInvoice writes the
        // value 1.
        if(invoice.getCancelStatus() != null && invoice.getCancelStatus() > 0){
            response.setCode(ResCode.INVOICE_HAS_BEEN_CANCELED);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // PENDING is refused together with PAID, both under INVOICE_HAS_BEEN_PAID, so an invoice
        // cannot change once a payment on it is pending.
        InvoiceStatusEnum invoiceStatusEnum = InvoiceStatusEnum.getStatus(invoice.getStatus());
        if (invoiceStatusEnum == InvoiceStatusEnum.PAID || invoiceStatusEnum == InvoiceStatusEnum.PENDING) {
            response.setCode(ResCode.INVOICE_HAS_BEEN_PAID);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // This is a partial update. Each field is overwritten only when the request carries a
        // non-null value, and omitted fields keep their stored values. product_name is stored in
        // the description column and period_time as its string form.
        if(request.getAmount() != null){
            invoice.setAmount(request.getAmount());
        }

        if(request.getProduct_name() != null){
            invoice.setDescription(request.getProduct_name());
        }
        if(request.getPeriod_time() != null){
            invoice.setPeriodTime(request.getPeriod_time().toString());
        }
        if(request.getMax_open_count() != null){
            invoice.setMaxCount(request.getMax_open_count());
        }
        if(request.getApp() != null){
            invoice.setApp(request.getApp());
        }
        if (request.getApp() != null) {
            invoice.setApp(request.getApp());
        }
        if(request.getCustomer_order_id() != null){
            invoice.setCustomerId(request.getCustomer_order_id());
        }
        if(request.getCustomer_reference() != null){
            invoice.setReference(request.getCustomer_reference());
        }

        // updateInvoiceEx persists the merged invoice. The QR code below encodes the stored notify
        // URL, not any request field.
        invoiceMapper.updateInvoiceEx(invoice);

        // build qrcode
        if(request.getQrcode() != null && invoice.getNotifyUrl() != null) {
            // Any non-null qrcode value asks for a picture, returned as a base64 PNG data URI. A
            // generation failure is only logged, so the call still succeeds without the picture.
            QrCodeRequest qrCodeRequest = new QrCodeRequest();
            qrCodeRequest.setContent(invoice.getNotifyUrl());
            try {
                response.setQrcode_pic("data:image/png;base64," + QrCodeGenHelper.build(qrCodeRequest).asString());
            } catch (Exception e) {
                logger.error("http send post throw exception : ", e);
            }
        }

        // The response's invoice_id is the invoice's order id, the same key findOne looks up.
        response.setInvoice_id(invoice.getOrderId());
        response.setInvoice_url(FRONTEND_URL + invoice.getOrderId());

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * the merchant can cancel a invoice
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/invoice", method = RequestMethod.DELETE)
    public ResponseEntity<?> cancelInvoice(@RequestBody CRequestCancelInvoice request) {

        CResponseCancelInvoice response = new CResponseCancelInvoice();

        // checkData runs before the signature check here, the reverse of modifyInvoice.
        if (!request.checkData()) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Same signing scheme as modifyInvoice: the request's filtered fields, keyed with the
        // user's API key and compared case-insensitively.
        String merKey = userDataModule.getMerchantAPIKey(request.getUser_id());
        Map<String, String> allFields = MisaraSign.getAllFields(request);
        Map<String, String> fields = MisaraSign.paraFilter(allFields);
        String sign = MisaraSign.sign(fields, merKey);

        if (!sign.equalsIgnoreCase(request.signature)) {
            logger.error("sign  " + request.signature);
            response.setCode(ResCode.SIGNATURE_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        if (!permissionModule.hasPermission(request.getUser_id(), PermissionCode.INVOICE_OPERATE)) {
            response.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        Invoice invoice = null;
        if(request.getInvoice_id() != null) {
            invoice = invoiceMapper.findOne(request.getInvoice_id());
        } else if(request.getCustomer_order_id() != null){
            invoice = invoiceMapper.findOneEx(request.getCustomer_order_id(), request.getUser_id());
        }
        // A missing invoice reports FAIL_CHECK_DATA here, not INVOICE_NOT_EXIST as in
        // modifyInvoice.
        if (invoice == null) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        OrgUser user = userDataModule.getOrgUser(request.getUser_id());

        // Same organisation rule as modifyInvoice: any user of the owning organisation may cancel.
        if (user == null || invoice.getOrgId().intValue() != user.getOrganisationId()) {
            logger.error("RefundController getOrgUser failed, userId: {}, orderId: {}, customer_order_id: {}", request.getUser_id(), invoice.getOrderId(), invoice.getCustomerId());
            response.setCode(ResCode.USER_NOT_VALID);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // A second cancel reports FAIL_CHECK_DATA. Only a stored value of exactly 1 blocks it.
        if (invoice.getCancelStatus() != null && invoice.getCancelStatus() == 1) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Cancelling only sets a flag and keeps the row. Afterwards modifyInvoice and the payer
        // lookup in getInvoiceInfo reject the invoice because of this status.
        invoice.setCancelStatus(1);
        invoiceMapper.updateEx(invoice);

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Shared lookup for getInvoice (merchant, pay false) and getInvoicePay (payer, userID null,
     * pay true). It finds the invoice, checks organisation ownership when a user is given, applies
     * the cancel and open-count rules, sets the token and writes the invoice back. It then fills
     * the response from the invoice, its organisation, its wallet and any linked transaction
     * order. On failure it returns a response with only the code set, which callers must inspect.
     */
    private CResponseGetInvoice getInvoiceInfo(String userID, String invoiceID, String customerOrderId, String signature, Boolean pay) {
        CResponseGetInvoice response = new CResponseGetInvoice();

        Invoice invoice = null;
        // invoiceID takes precedence. The customer order id path is scoped to userID, and
        // getInvoicePay passes only an invoiceID.
        if(invoiceID != null){
            invoice = invoiceMapper.findOne(invoiceID);
        } else if(customerOrderId != null){
            invoice = invoiceMapper.findOneEx(customerOrderId, userID);
        }

        // a merchant's query finds no invoice of another organisation
        OrgUser user = userID == null ? null : userDataModule.getOrgUser(userID);
        // A null userID, as from getInvoicePay, skips the ownership clause, so any existing
        // invoice id is served. Because && binds tighter than ||, that clause applies only when
        // userID is set.
        if (invoice == null || userID != null && (user == null || invoice.getOrgId() == null || invoice.getOrgId().intValue() != user.getOrganisationId())) {
            logger.error("can not find the invoice: " + invoiceID);
            response.setCode(ResCode.INVOICE_NOT_EXIST);
            return response;
        } else {
            // Only the payer path rejects cancelled invoices; a merchant can still read a
            // cancelled invoice.
            if(pay && invoice.getCancelStatus() != null && invoice.getCancelStatus() > 0){
                logger.error("Query invoice has be canceled. [{}]", invoiceID);
                response.setCode(ResCode.INVOICE_HAS_BEEN_CANCELED);
                return response;
            }
            // A null open count reads as 0. A null max count turns the limit off entirely, because
            // the check sits inside its null test.
            int openCount = 0;
            if (invoice.getOpenCount() != null) {
                openCount = invoice.getOpenCount();
            }

            int maxCount = 1;
            if (invoice.getMaxCount() != null) {
                maxCount = invoice.getMaxCount();
                // The stored count is compared before this call is added, and a max of 0 or less
                // disables the limit. With max 3, stored counts 0 to 3 pass, each pay call then
                // storing one more, and a stored 4 is refused with INVOICE_TOO_MANY_TIME. Merchant
                // reads hit this check too, though they never raise the count.
                if (openCount > maxCount && maxCount > 0) {
                    logger.error("open to many time: " + invoiceID + " " + openCount);
                    response.setCode(ResCode.INVOICE_TOO_MANY_TIME);
                    return response;
                }
            }

            // Only payer opens are counted. The new count is written only when the invoice already
            // had one, so a null count stays null.
            if (pay) {
                openCount = openCount + 1;
                if (invoice.getOpenCount() != null) {
                    invoice.setOpenCount(openCount);

                }
            }

            // The payer path keeps an existing token, so repeated opens share it. A merchant read,
            // or a payer's first open, issues a fresh UUID that replaces the stored one.
            String token;
            if(pay && invoice.getToken() != null) {
                token = invoice.getToken();
            } else {
                token = BasicUUID.getUUID();
                invoice.setToken(token);
            }

            response.setToken(token);

            // updateEx persists the token and any new open count on every successful lookup, so a
            // merchant GET also writes to the invoice.
            invoiceMapper.updateEx(invoice);

            // Status is returned as the enum's description, not its stored code, and product_name
            // is always sent empty.
            response.setStatus(InvoiceStatusEnum.getEnumDesc(invoice.getStatus()));
            response.setCreated_time(invoice.getCreateDate());
            response.setUser_id(invoice.getUserId());
            response.setAmount(invoice.getAmount());
            response.setWallet_id(invoice.getWalletCode());
            response.setProduct_name("");
            response.setPeriod_time(invoice.getPeriodTime());
            response.setCustomer_order_id(invoice.getCustomerId());
            response.setCustomer_reference(invoice.getReference());
            response.setNotify_url(invoice.getNotifyUrl());
            response.setReturn_url(invoice.getReturnUrl());
            response.setMax_open_count(invoice.getMaxCount());
            response.setOpen_count(invoice.getOpenCount());
            response.setWallet_name(invoice.getWalletName());
            // The stored currency is a numeric code, turned into its English description through
            // CurrencyType.
            response.setCurrency(CurrencyType.getEnum(invoice.getCurrency().intValue()).getDescEng());
            response.setOrganisation_id(invoice.getOrgId());
            // PricingService computes the margins from the whole invoice.
            response.setMargins(pricingService.getAllMargins(invoice));
            response.setPayer(invoice.getCustomerName());
            response.setPayee(invoice.getUserName());

            try {
                // attachmentsJson holds a JSON array that fastjson parses into InvoiceAttachment
                // objects. A parse failure is only logged, and the response then gets whatever
                // attachments the invoice already held.
                invoice.setAttachments(JSON.parseArray(invoice.getAttachmentsJson(), InvoiceAttachment.class));
            } catch (Exception e) {
                logger.error("Notify merchant exception:", e);
            }
            response.setAttachments(invoice.getAttachments());
            // individual is 1 for INDIVIDUAL or EWALLET merchants and 0 for every other merchant
            // type.
            Organisation org = organisationModule.getOrg(invoice.getOrgId().intValue());
            response.setOrganisation(org.getRegisteredCompanyName());
            response.setIndividual(0);
            if (org.getMerchantType() == MerchantType.INDIVIDUAL ||
                    org.getMerchantType() == MerchantType.EWALLET) {
                response.setIndividual(1);
            }

            response.setInvoice_id(invoice.getOrderId());
            response.setInvoice_url(FRONTEND_URL + invoice.getOrderId());

            // payment_methods comes from the invoice's wallet, decoded by fillPaymentMethod.
            fillPaymentMethod(response, invoice.getWalletCode());

            // The transaction order is found by the invoice's order id. Without one, the paid
            // fields and the return query stay unset.
            TransactionOrder transactionOrder = transactionOrderModule.getOrderByInvoiceId(invoice.getOrderId());
            if (transactionOrder != null) {
                logger.info("transactionOrder: " + transactionOrder.getOrderId() + " InvoiceID: " + invoiceID + "invoice:" + invoice.toString());

                // The return query is signed with the API key of the transaction order's user.
                String merKey = userDataModule.getMerchantAPIKey(transactionOrder.getUserId());

                // Only TransactionStatus.success maps to paid; every other status becomes
                // cancel_or_fail.
                String orderStatus = transactionOrder.getStatus().equals(TransactionStatus.success) ?
                        "paid" : "cancel_or_fail";
                // Placeholders are filled by plain string replacement. The signature is
                // HMAC-SHA256 over reference, payment method, status, currency and amount, joined
                // in that order with no separators, and a null reference counts as empty. The
                // amount is rounded half-up to 2 places in both the query and the signed text, so
                // 10.005 reads 10.01 in each and the two stay consistent.
                response.setReturn_query("merchant_reference=$MERCHANT_REFERENCE$&payment_method=$PAYMENT_METHOD$&status=$STATUS$&currency=$CURRENCY$&amount=$AMOUNT$&signature=$SIGNATURE$"
                        .replace("$MERCHANT_REFERENCE$", Option.of(invoice.getCustomerId()).getOrElse(""))
                        .replace("$PAYMENT_METHOD$", transactionOrder.getPaymentMethod())
                        .replace("$STATUS$", orderStatus)
                        .replace("$CURRENCY$", transactionOrder.getCurrency())
                        .replace("$AMOUNT$", transactionOrder.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString())
                        .replace("$SIGNATURE$", Sha256.hmacDigest(
                                Option.of(invoice.getCustomerId()).getOrElse("") +
                                        transactionOrder.getPaymentMethod() +
                                        orderStatus +
                                        transactionOrder.getCurrency() +
                                        transactionOrder.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                                merKey, "HmacSHA256")));

                TransactionStatus status = transactionOrder.getStatus();
                String paymentMethod = transactionOrder.getPaymentMethod();

                // Paid method, paid time and refund_amount are filled only for a successful order.
                // paid_time is the order's last modification date, and refund_amount takes the
                // order's left amount.
                if (status == TransactionStatus.success) {
                    response.setPaid_method(paymentMethod);
                    response.setPaid_time(transactionOrder.getModifyDate());
                    response.setRefund_amount(transactionOrder.getLeftAmount());
                }
            }

        }

        return response;

    }

    /**
     * Payer-facing read with no signature or user. It uses the pay path of getInvoiceInfo, so it
     * counts an open, keeps the existing token and rejects cancelled invoices.
     */
    @RequestMapping(value = "/invoice/inner/{invoice_id}", method = RequestMethod.GET)
    public ResponseEntity<?> getInvoicePay(
            @PathVariable("invoice_id") String invoiceID) {

        CResponseGetInvoice response = getInvoiceInfo(null, invoiceID, null, null, true);

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * to get invoice information from merchant user
     *
     * @return
     */
    @RequestMapping(value = "/invoice", method = RequestMethod.GET)
    public ResponseEntity<?> getInvoice(
            @RequestParam(value = "user_id", required = true) String userID,
            @RequestParam(value = "invoice_id", required = false) String invoiceID,
            @RequestParam(value = "customer_order_id", required = false) String customerOrderId,
            @RequestParam(value = "signature", required = true) String signature) {

        if(userID == null){
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.FIELDS_MISSING);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        // Exactly one of invoice_id and customer_order_id must be non-blank. Giving neither or
        // both returns ORDER_PARAM_ERROR, and the both case echoes the two values in the message.
        if(StringUtils.isBlank(invoiceID) && StringUtils.isBlank(customerOrderId)){
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.ORDER_PARAM_ERROR);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        if(StringUtils.isNotBlank(invoiceID) && StringUtils.isNotBlank(customerOrderId)){
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.ORDER_PARAM_ERROR);
            responseBody.setMessage(invoiceID + " " + customerOrderId);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        String merKey = userDataModule.getMerchantAPIKey(userID);

        // The signed set is rebuilt by hand from user_id plus whichever identifier was given. Only
        // these fields enter the signature, so the client must sign exactly this set with its API
        // key.
        Map<String, String> fields = new HashMap<>();
        fields.put("user_id", userID);
        if(invoiceID != null) {
            fields.put("invoice_id", invoiceID);
        }else if(customerOrderId != null){
            fields.put("customer_order_id", customerOrderId);
        }
        String sign = MisaraSign.sign(fields, merKey);

        if (!sign.equalsIgnoreCase(signature)) {
            logger.error("sign  " + signature);
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.SIGNATURE_ERROR);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        // pay is false, so this call issues a new token and writes it back without counting an
        // open.
        CResponseGetInvoice response = getInvoiceInfo(userID, invoiceID, customerOrderId, signature, false);

        OrgUser user = userDataModule.getOrgUser(userID);

        // An error result from getInvoiceInfo carries no organisation id. Not-found,
        // too-many-opens and similar results therefore all end here with
        // REFUND_ORIGINAL_CAN_NOT_BE_USED.
        if (user == null || response == null || response.getOrganisation_id() == null) {
            logger.error("RefundController getOrgUser failed, userId: {}, orderId: {}, customer_order_id: {}", userID, invoiceID, customerOrderId);
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.REFUND_ORIGINAL_CAN_NOT_BE_USED);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        // Repeats the ownership rule against the organisation id copied into the response, for the
        // same user getInvoiceInfo already checked.
        if (response.getOrganisation_id().intValue() != user.getOrganisationId()) {
            logger.error("RefundController getOrgUser failed, userId: {}, orderId: {}, customer_order_id: {}", userID, invoiceID, customerOrderId);
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.REFUND_ORIGINAL_CAN_NOT_BE_USED);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * to get the invoices of a merchant user
     *
     * @return
     */
    @RequestMapping(value = "/invoices", method = RequestMethod.GET)
    public ResponseEntity<?> getInvoices(
            @RequestParam(value = "user_id", required = true) String userID,
            @RequestParam(value = "wallet_id", required = false) String walletId,
            @RequestParam(value = "start_time", required = true) String startTime,
            @RequestParam(value = "end_time", required = false) String endTime,
            @RequestParam(value = "signature", required = true) String signature) {

        // start_time is required, while end_time defaults below to the current UTC time.
        if(userID == null || startTime == null || signature == null) {
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.FIELDS_MISSING);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        String merKey = userDataModule.getMerchantAPIKey(userID);

        // Optional wallet_id and end_time join the signed set only when non-blank, so a client
        // that omits them must also leave them out of its own signature.
        Map<String, String> fields = new HashMap<>();
        fields.put("user_id", userID);
        fields.put("start_time", startTime);

        if(StringUtils.isNotBlank(walletId)) fields.put("wallet_id", walletId);
        if(StringUtils.isNotBlank(endTime)) fields.put("end_time", endTime);

        String sign = MisaraSign.sign(fields, merKey);
        if (!sign.equalsIgnoreCase(signature)) {
            logger.error("sign  " + signature);
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.SIGNATURE_ERROR);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        // Here the user is resolved through organisationModule.getOrgUserByCode, not
        // userDataModule as in the other handlers.
        OrgUser orgUser = organisationModule.getOrgUserByCode(userID);

        if(orgUser == null) {
            ResponseBody responseBody = new ResponseBody();
            responseBody.setCode(ResCode.USER_NOT_VALID);
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        InvoiceQueryCondition queryCondition = new InvoiceQueryCondition();

        queryCondition.setUserId(userID);

        queryCondition.setWalletIds(walletId);

        queryCondition.setStartTime(startTime);
        if(endTime != null){
            queryCondition.setEndTime(endTime);
        } else {
            queryCondition.setEndTime(UTCTime.getUTCTime());
        }

        // Only page 1 with a size of 100 is requested, and the endpoint takes no paging parameter.
        queryCondition.setPageSize(100);
        queryCondition.setPageNo(1);

        // The query is scoped with the user's organisation, user id and admin status through
        // prepareQueryConditon.
        boolean isAdmin = organisationModule.isAdmin(orgUser.getOrganisationId(), userID);
        queryCondition.prepareQueryConditon(orgUser.getOrganisationId(), userID, isAdmin);

        List<Invoice> invoiceList = invoiceMapper.findByCondition(queryCondition);

        logger.info("queryCondition "+queryCondition.toString());
        logger.info("invoiceList "+invoiceList.toString());

        // Transaction orders for all listed invoices are fetched in one query. They are matched
        // below by customer order id, which holds the invoice's order id.
        List<String> invoiceIDList = new ArrayList<>();
        for(int i=0;i<invoiceList.size();i++){
            invoiceIDList.add(invoiceList.get(i).getOrderId());
        }
        List<TransactionOrder> transactionOrders = transactionOrderMapper.selectByInvoiceIdList(invoiceIDList);
        List<CResponseGetInvoice> responseGetInvoiceList = new ArrayList<>();
        // Each listed invoice is reloaded, given a fresh token and written back, so listing
        // replaces the token of every listed invoice. Unlike getInvoiceInfo, this loop applies no
        // cancel or open-count rule and sets neither individual nor return_query.
        for(int i=0;i<invoiceList.size();i++){
            CResponseGetInvoice responseGetInvoice = new CResponseGetInvoice();
            responseGetInvoiceList.add(responseGetInvoice);
            // the page leaves out counts, URLs and type, which updateEx below writes back
            Invoice invoice = invoiceMapper.findOne(invoiceList.get(i).getOrderId());
            int openCount = 0;
            if (invoice.getOpenCount() != null) {
                openCount = invoice.getOpenCount();
            }

            int maxCount = 1;
            if (invoice.getMaxCount() != null) {
                maxCount = invoice.getMaxCount();
            }

            String token = BasicUUID.getUUID();
            invoice.setToken(token);

            invoiceMapper.updateEx(invoice);

            responseGetInvoice.setToken(token);

            responseGetInvoice.setStatus(InvoiceStatusEnum.getEnumDesc(invoice.getStatus()));
            responseGetInvoice.setCreated_time(invoice.getCreateDate());
            responseGetInvoice.setUser_id(invoice.getUserId());
            responseGetInvoice.setAmount(invoice.getAmount());
            responseGetInvoice.setWallet_id(invoice.getWalletCode());
            responseGetInvoice.setProduct_name("");
            responseGetInvoice.setPeriod_time(invoice.getPeriodTime());
            responseGetInvoice.setCustomer_order_id(invoice.getCustomerId());
            responseGetInvoice.setCustomer_reference(invoice.getReference());
            responseGetInvoice.setNotify_url(invoice.getNotifyUrl());
            responseGetInvoice.setReturn_url(invoice.getReturnUrl());
            responseGetInvoice.setMax_open_count(invoice.getMaxCount());
            responseGetInvoice.setOpen_count(invoice.getOpenCount());
            responseGetInvoice.setWallet_name(invoice.getWalletName());
            // The numeric currency code is mapped to its English description, as in
            // getInvoiceInfo.
            responseGetInvoice.setCurrency(CurrencyType.getEnum(invoice.getCurrency().intValue()).getDescEng());
            responseGetInvoice.setOrganisation_id(invoice.getOrgId());
            responseGetInvoice.setMargins(pricingService.getAllMargins(invoice));
            responseGetInvoice.setPayer(invoice.getCustomerName());
            responseGetInvoice.setPayee(invoice.getUserName());

            try {
                // A fastjson parse failure is only logged, leaving the reloaded invoice's
                // attachments as they were.
                invoice.setAttachments(JSON.parseArray(invoice.getAttachmentsJson(), InvoiceAttachment.class));
            } catch (Exception e) {
                logger.error("Notify merchant exception:", e);
            }
            responseGetInvoice.setAttachments(invoice.getAttachments());
            Organisation org = organisationModule.getOrg(invoice.getOrgId().intValue());
            responseGetInvoice.setOrganisation(org.getRegisteredCompanyName());

            responseGetInvoice.setInvoice_id(invoice.getOrderId());
            responseGetInvoice.setInvoice_url(FRONTEND_URL + invoice.getOrderId());

            fillPaymentMethod(responseGetInvoice, invoice.getWalletCode());

            TransactionOrder transactionOrder = null;
            // Linear search: the first order whose customer order id equals this invoice's order
            // id is used. For n invoices and m orders this costs up to n times m comparisons.
            for(int j=0;j<transactionOrders.size();j++){
                if(transactionOrders.get(j).getCustomerOrderId().equals(invoice.getOrderId())) {
                    transactionOrder = transactionOrders.get(j);
                    break;
                }
            }

            if (transactionOrder != null){

                logger.info("transactionOrder: " + transactionOrder.getOrderId() + " InvoiceID: " + invoice.getOrderId());

                TransactionStatus status = transactionOrder.getStatus();
                String paymentMethod = transactionOrder.getPaymentMethod();

                // As in getInvoiceInfo, the paid fields are filled only for a successful order.
                if (status == TransactionStatus.success) {
                    responseGetInvoice.setPaid_method(paymentMethod);
                    responseGetInvoice.setPaid_time(transactionOrder.getModifyDate());
                    responseGetInvoice.setRefund_amount(transactionOrder.getLeftAmount());
                }
            }

        }

        return new ResponseEntity<>(responseGetInvoiceList, HttpStatus.OK);
    }

    @RequestMapping(value = "/invoice/notify", method = RequestMethod.POST)
    public ResponseEntity<?> invoiceNotify(PaymentNotification request) {
        PaymentNotification responseBody = new PaymentNotification();
        logger.debug("Receiving invoice callback: " + request.toString());
        // The order id names the transaction order. Its customer order id holds the invoice's
        // order id, which is used below to load the invoice.
        TransactionOrder order = transactionOrderMapper.selectOrderByOrderId(request.getOrder_id());
        if (order == null) {
            logger.error(LogBuilder.buildLogInfo("Exception for post to merchant user",
                    "InvoiceAPIController", "Exception for post to merchant user", "Exception for post to merchant user, postResponse : " + request.toString()));
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        // the payment result is signed with the merchant's API key, as the callback of the order is
        String expectedSignature = Sha256.hmacDigest(order.getCustomerOrderId() + request.getPayment_method() + request.getStatus() + request.getCurrency() + request.getAmount(),
                userDataModule.getMerchantAPIKey(order.getUserId()), "HmacSHA256");
        // This check is exact and case-sensitive, unlike the MisaraSign checks. The amount enters
        // as the string the caller sent, so its formatting must match what was signed.
        if (expectedSignature == null || !expectedSignature.equals(request.getSignature())) {
            logger.error(LogBuilder.buildLogInfo("Signature of the invoice callback is wrong",
                    "InvoiceAPIController", "Signature of the invoice callback is wrong", "request : " + request.toString()));
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        Invoice invoice = invoiceMapper.findOne(order.getCustomerOrderId());
        if (invoice == null) {
            logger.error(LogBuilder.buildLogInfo("Exception for post to merchant user",
                    "InvoiceAPIController", "Exception for post to merchant user", "Exception for post to merchant user, postResponse : " + request.toString()));
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        Gson gson = new Gson();
        logger.info("  v2/invoice/notify   " + gson.toJson(invoice));
        // Daigou invoices with a customer id are settled here, and no merchant callback is posted
        // for them.
        if(invoice.getInvoiceType() != null  && invoice.getCustomerId() != null &&
                        invoice.getInvoiceType().equals(InvoiceTypeEnum.Daigou.getCode())) {
            OrgDaigou orgDaigou = orgDaigouMapper.findOne(invoice.getCustomerId());
            if (orgDaigou != null) {
                // Only an invoice already marked PAID or SUCCESS updates the record, and the
                // invoice's own status is read, not the callback's. Otherwise nothing changes and
                // the notification flag stays unset.
                if (invoice.getStatus().equals(InvoiceStatusEnum.PAID.getCode()) ||
                        invoice.getStatus().equals(InvoiceStatusEnum.SUCCESS.getCode())) { //paid
                    String time = UTCTime.getUTCTimeMil();
                    orgDaigou.setPaidTime(time);
                    orgDaigou.setStatus(DaigouStatusEnum.PAID.getDesc());
                    // Fee, rate and payment method are copied from the transaction order when one
                    // is found. Otherwise only the paid time and status change.
                    TransactionOrder transactionOrder = transactionOrderModule.getOrderByInvoiceId(invoice.getOrderId());
                    if (transactionOrder != null) {
                        orgDaigou.setFee(transactionOrder.getMerchantFee());
                        orgDaigou.setRate(transactionOrder.getRate());
                        orgDaigou.setPaymentMethod(transactionOrder.getPaymentMethod());
                    }
                    logger.info("daigou -- " + new Gson().toJson(orgDaigou));
                    orgDaigouMapper.updateEx(orgDaigou);
                    // Sets the same notification flag as a successful merchant post below.
                    transactionOrderModule.updateNotificationFlag(request.getOrder_id());
                }
            }

            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        // Form fields for the merchant. LinkedMultiValueMap keeps insertion order, and
        // RestTemplate sends a MultiValueMap body form-encoded.
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("merchant_reference", invoice.getReference());
        params.add("status", request.getStatus());
        params.add("currency", request.getCurrency());
        params.add("amount", request.getAmount());
        params.add("payment_method", request.getPayment_method());

        // these organisations get the incoming signature passed through unchanged
        if (io.vavr.collection.List.of(49, 1617).contains(invoice.getOrgId())) {
            params.add("signature", request.getSignature());
        } else {
            // The signature is recomputed over the invoice's reference instead of the invoice id
            // the incoming signature covered, keyed with the invoice user's API key. The merchant
            // can therefore verify it against its own merchant_reference.
            String signMessage = invoice.getReference() + request.getPayment_method() + request.getStatus() + request.getCurrency() + request.getAmount();
            String signature = net.misara.common.encrypt.Sha256.hmacDigest(signMessage, userDataModule.getMerchantAPIKey(invoice.getUserId()), "HmacSHA256");

            params.add("signature", signature);
        }
        // order_id sent to the merchant is the invoice's order id, not the transaction order id,
        // and merchant_order_id carries the invoice's customer id.
        params.add("pay_time", request.getPay_time());
        params.add("order_id", invoice.getOrderId());
        params.add("merchant_order_id", invoice.getCustomerId());

        logger.info(params.toString());
        String callbackURL;

        callbackURL = invoice.getNotifyUrl();

        // Without a notify URL nothing is posted and the notification flag stays unset.
        if (StringUtils.isBlank(callbackURL)) {
            logger.warn(LogBuilder.buildLogInfo("No callback URL", "NotifyController",
                    "Exception for post to merchant user", "Exception for post to merchant user, postResponse : " + request.toString()));
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }

        logger.info("===>" + callbackURL);

        try {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");
                HttpEntity<?> httpEntity = new HttpEntity<Object>(params, headers);

                // A new RestTemplate is built for each call with default settings. Its default
                // error handler throws on 4xx and 5xx replies, and those land in the catch below,
                // which only logs them.
                RestTemplate restTemplate = new RestTemplate();

                ResponseEntity<String> response = restTemplate
                        .exchange(callbackURL, HttpMethod.POST,
                                httpEntity, String.class);

                // Only an exact 200 marks the order as notified. Any other 2xx status is logged as
                // an error and leaves the flag unset, so the order is not marked as notified.
                if (HttpStatus.OK != (response.getStatusCode())) {
                    logger.error(LogBuilder.buildLogInfo("Exception for post to merchant user",
                            "NotifyController", "Exception for post to merchant user", "Exception for post to merchant user, postResponse : " + response.toString()));
                } else {
                    // update the flag for not to notification again
                    transactionOrderModule.updateNotificationFlag(request.getOrder_id());
                }
            } catch (Exception ex) {
                logger.error("postToCallBack to " + request.getOrder_id() + ", Exception for post to merchant user, ", ex);
            }
        } finally {
        }

        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * The merchant refund the invoice to the user
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/invoice/refund", method = RequestMethod.POST)
    public ResponseEntity<?> refundInvoice(@RequestBody CRequestRefundInvoice request) {
        // InvoiceService.refundInvoice does all the work; its result becomes the body with HTTP
        // 200.
        return new ResponseEntity<>(invoiceService.refundInvoice(request, false), HttpStatus.OK);
    }

    /**
     * Turns the wallet's comma-separated numeric codes into PaymentType flags in list order. An
     * unknown wallet leaves payment_methods as it was, and a blank method string leaves an empty
     * list.
     */
    private void fillPaymentMethod(CResponseGetInvoice response, String walletCode) {
        OrgWallet wallet = organisationModule.getWalletByCode(walletCode);
        if (wallet != null) {
            response.setPayment_methods(new ArrayList<String>());
            String paymentMethod = wallet.getPaymentMethod();
            if (StringUtils.isNotBlank(paymentMethod)) {
                String[] methods = paymentMethod.split(",");

                // Each entry must parse as a bare integer, since Integer.parseInt throws on spaces
                // or text and the exception reaches the calling handler. Codes matching none of
                // the six types are skipped, and a repeated code adds its flag again.
                for (String method : methods) {
                    int paymentTypeId = Integer.parseInt(method);
                    if (PaymentType.WECHAT.getCode() == paymentTypeId) {
                        response.getPayment_methods().add(PaymentType.WECHAT.getFlag());
                    }
                    if (PaymentType.ALIPAY.getCode() == paymentTypeId) {
                        response.getPayment_methods().add(PaymentType.ALIPAY.getFlag());
                    }

                    if (PaymentType.PAYEASE.getCode() == paymentTypeId) {
                        response.getPayment_methods().add(PaymentType.PAYEASE.getFlag());
                    }

                    if (PaymentType.FLO2CASH.getCode() == paymentTypeId) {
                        response.getPayment_methods().add(PaymentType.FLO2CASH.getFlag());
                    }

                    if (PaymentType.MISARA.getCode() == paymentTypeId) {
                        response.getPayment_methods().add(PaymentType.MISARA.getFlag());
                    }

                    if (PaymentType.POLIPAY.getCode() == paymentTypeId) {
                        response.getPayment_methods().add(PaymentType.POLIPAY.getFlag());
                    }

                }
            }
        }
    }


}
