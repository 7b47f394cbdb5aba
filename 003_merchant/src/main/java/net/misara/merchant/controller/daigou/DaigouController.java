/*
 * Serves the REST endpoints under /org through which an organisation creates, reads, sends, edits
 * and lists its daigou orders. Every handler takes the caller from LoginContextHolder and loads or
 * saves orders through OrgDaigouMapper. Sending an order builds an Invoice in CNY, saves it
 * through InvoiceMapper, links its id and URL back onto the order and adds the amount to the
 * organisation's daily and total sent-money counters in INoSqlServiceModule. getOrder builds the
 * detailed view, and send and modify both return its result after saving. Status moves from
 * CREATED on create to PENDING on send, and modify can set CANCELED or PAID; main is a separate
 * routine that prints a certificate's public key.
 */
package net.misara.merchant.controller.daigou;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.security.cert.X509Certificate;

import net.misara.common.domain.DaigouStatusEnum;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.InvoiceTypeEnum;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.utils.Base64;
import net.misara.merchant.controller.daigou.request.CRequestCreateDaigou;
import net.misara.merchant.controller.daigou.request.CRequestModifyDaigou;
import net.misara.merchant.controller.daigou.request.CRequestSendDaigou;
import net.misara.merchant.controller.daigou.response.CResponseDaigou;
import net.misara.merchant.controller.daigou.response.CResponseDaigouInfo;
import net.misara.merchant.controller.daigou.response.CResponseDaigouList;
import net.misara.merchant.controller.daigou.response.CResponseSendDaigou;
import net.misara.merchant.controller.payment.invoice.Request.CRequestCreateInvoice;
import net.misara.merchant.model.OrgDaigou;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgDaigouMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.ConfigService;
import net.misara.merchant.service.FxRateService;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.risk.RuleManager;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every mapping below is relative to /org, so the endpoints are /org/daigou,
 * /org/daigou/{order_id}, /org/daigou/send and /org/daigous.
 */
@RestController
@RequestMapping(value = {"/org"})
public class DaigouController {

    @Autowired
    InvoiceMapper invoiceMapper;

    @Autowired
    OrgDaigouMapper orgDaigouMapper;

    @Autowired
    INoSqlServiceModule noSqlServiceModule;

    @Autowired
    IUserDataModule userDataModule;

    @Autowired
    IOrganisationModule organisationModule;

    @Autowired
    OrgWalletMapper orgWalletMapper;

    @Autowired
    ITransactionOrderModule transactionOrderModule;

    @Autowired
    TransactionOrderMapper transactionOrderMapper;

    @Autowired
    IPermissionModule permissionModule;

    @Autowired
    private ConfigService configService;

    @Autowired
    private FxRateService fxRateService;

    @Autowired
    private RuleManager ruleManager;

    // Prefix for the payment page link: send stores this value followed directly by the new
    // invoice id as the order's invoiceUrl.
    @Value("${invoice.frontend.url}")
    private String FRONTEND_URL;

    // Used as the notify URL on every invoice that send creates.
    @Value("${misara.self.notification.url}")
    private String selfNotificationUrl;

    // Used as the return URL on every invoice that send creates.
    @Value("${misara.self.confirmation.url}")
    private String selfConfirmationUrl;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /*
    * create order API
    * */
    @RequestMapping(value = "/daigou", method = RequestMethod.POST)
    public ResponseEntity<?> createOrder(@RequestBody CRequestCreateDaigou request) {

        // The caller's user id selects the OrgUser, and that user's organisation becomes the owner
        // of the new order.
        LoginContext context = LoginContextHolder.getContext();
        logger.info("createOrder start " + context.getUserId());

        CResponseDaigou response = new CResponseDaigou();


        OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());

        // An unknown user is turned away with 401 before the request body is checked, and nothing
        // is written.
        if (orgUser == null) {
            response.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<CResponseDaigou>(response, HttpStatus.UNAUTHORIZED);
        }

        //check request
        if (!request.checkData()) {
            // checkData failing gives 400 with FAIL_CHECK_DATA, and no id is drawn from the
            // generator.
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<CResponseDaigou>(response, HttpStatus.BAD_REQUEST);
        }


        Gson gson = new Gson();
        String jsonLog = gson.toJson(request);
        logger.info(jsonLog);

        // Order ids come from the same per-organisation generator that send uses for invoice ids.
        String orgDaigouID = noSqlServiceModule.getInvoiceID(orgUser.getOrganisationId());

        //save DB
        OrgDaigou orgDaigou = new OrgDaigou();
        orgDaigou.setOrgId(orgUser.getOrganisationId());
        orgDaigou.setUserId(context.getUserId());
        orgDaigou.setId(orgDaigouID);
        // Empty invoice id and URL mark the order as not yet sent; send creates an invoice only
        // while the invoice id is null or empty.
        orgDaigou.setInvoiceId("");
        orgDaigou.setInvoiceUrl("");
        if (request.getPayer() != null) {
            orgDaigou.setPayer(request.getPayer());
        } else {
            orgDaigou.setPayer("");
        }
        orgDaigou.setStatus(DaigouStatusEnum.CREATED.getDesc());
        // Both amount fields come from the same string, so "12.50" stores 12.50 in each; with no
        // amount both stay null, and send answers FIELDS_MISSING until modify supplies one. A
        // non-numeric string makes new BigDecimal throw NumberFormatException.
        if (request.getCny_amount() != null &&  request.getCny_amount().length() > 0) {
            orgDaigou.setAmount(new BigDecimal(request.getCny_amount()));
            orgDaigou.setAmountCny(new BigDecimal(request.getCny_amount()));
        }

        // modifyOrder accepts a manual payment only while this flag is still 0.
        orgDaigou.setManualPaid(0);
        String time = UTCTime.getUTCTimeMil();
        orgDaigou.setCreatedTime(time);
        orgDaigou.setModifiedTime(time);
        orgDaigou.setPaidTime("");
        orgDaigou.setPaymentMethod("");
        // Rate and fee start at zero; getOrder replaces the rate, and possibly the fee, with
        // values from a matching transaction order when one exists.
        orgDaigou.setRate(new BigDecimal("0"));
        orgDaigou.setFee(new BigDecimal("0"));

        //save details
        orgDaigou.setReference(request.getReference());
        // The express list is stored as one JSON string, and getOrder and getDaigous parse it back
        // into ExpressOrder objects.
        if (request.getExpress() != null) {
            Gson gson2 = new Gson();
            String express = gson2.toJson(request.getExpress());
            orgDaigou.setExpress(express);
        }


        // The row is saved only after every field is filled, and the response carries nothing but
        // the new order id.
        orgDaigouMapper.save(orgDaigou);

        response.setOrder_id(orgDaigou.getId());
        logger.info("createOrder end " + context.getUserId());

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/daigou/{order_id}", method = RequestMethod.GET)
    public ResponseEntity<?> getOrder(@PathVariable("order_id") String invoiceID) {

        // No user lookup is done here; access depends only on the caller's organisation id
        // matching the order's orgId.
        LoginContext context = LoginContextHolder.getContext();
        CResponseDaigouInfo response = new CResponseDaigouInfo();

        OrgDaigou orgDaigou = orgDaigouMapper.findOne(invoiceID);
        // A missing order still returns HTTP 200, so clients have to read the code field to tell
        // failure from success.
        if (orgDaigou == null) {
            response.setCode(ResCode.ORDER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // An order owned by another organisation is reported as ORG_NOT_EXIST, and none of its
        // data is returned.
        if (context.getOrganisationId().intValue() != orgDaigou.getOrgId()) {
            response.setCode(ResCode.ORG_NOT_EXIST);

            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        Gson gson = new Gson();
        String jsonLog = gson.toJson(orgDaigou);
        logger.info(jsonLog);

        response.setOrder_id(orgDaigou.getId());
        response.setInvoice_id(orgDaigou.getInvoiceId());
        response.setInvoice_url(orgDaigou.getInvoiceUrl());
        response.setStatus(orgDaigou.getStatus());
        // Both amounts are converted in this one branch because create and modify always set
        // amount and CNY amount together.
        if (orgDaigou.getAmount() != null) {
            response.setAmount(orgDaigou.getAmount().toString());
            response.setCny_amount(orgDaigou.getAmountCny().toString());
        }
        response.setManual_paid(orgDaigou.getManualPaid());

        Calendar ca = Calendar.getInstance();

        DateFormat df = DateFormat.getDateInstance();
        try {
            Date dt = df.parse(orgDaigou.getCreatedTime());
            System.out.print(dt.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Stored times are strings; each one is parsed with the pattern into epoch millis, and the
        // raw string is returned beside it. Paid time is skipped while empty, which is how create
        // stores it.
        response.setCreated_time(UTCTime.getUTCMillis(orgDaigou.getCreatedTime(), "yyyy-MM-dd HH:mm:ss"));
        response.setCreated_time_str(orgDaigou.getCreatedTime());
        response.setModified_time(UTCTime.getUTCMillis(orgDaigou.getModifiedTime(), "yyyy-MM-dd HH:mm:ss"));
        response.setModified_time_str(orgDaigou.getModifiedTime());
        if (orgDaigou.getPaidTime() != null && orgDaigou.getPaidTime().length() > 0) {
            response.setPaid_time(UTCTime.getUTCMillis(orgDaigou.getPaidTime(), "yyyy-MM-dd HH:mm:ss"));
            response.setPaid_time_str(orgDaigou.getPaidTime());
        }
        // The stored rate and fee are defaults here; the transaction lookup below may overwrite
        // them.
        response.setRate(orgDaigou.getRate());
        response.setFee(orgDaigou.getFee());
        response.setPayment_method(orgDaigou.getPaymentMethod());

        response.setReference(orgDaigou.getReference());


        // Looks up the transaction order by the linked invoice id and takes its amount, currency
        // and rate. The fee is gateway fee plus merchant fee when both exist (1.20 + 0.30 gives
        // 1.50), or whichever one exists; with neither, the stored fee stays.
        if (orgDaigou.getInvoiceId() != null) {
            TransactionOrder transactionOrder = transactionOrderModule.getOrderByInvoiceId(orgDaigou.getInvoiceId());
            if (transactionOrder != null) {
                response.setTrans_amount(transactionOrder.getAmount().toString());
                response.setTrans_currency(transactionOrder.getCurrency());
                response.setRate(transactionOrder.getRate());
                if (transactionOrder.getGatewayFee() != null && transactionOrder.getMerchantFee() != null) {
                    response.setFee(transactionOrder.getGatewayFee().add(transactionOrder.getMerchantFee()));
                } else if (transactionOrder.getGatewayFee() != null) {
                    response.setFee(transactionOrder.getGatewayFee());
                } else if (transactionOrder.getMerchantFee() != null) {
                    response.setFee(transactionOrder.getMerchantFee());
                }
            }
        }

        if (orgDaigou.getExpress() != null) {

            Gson gson2 = new Gson();
            // TypeToken keeps the generic element type, so Gson builds ExpressOrder objects
            // instead of generic maps.
            Type listType = new TypeToken<List<CRequestCreateDaigou.ExpressOrder>>(){}.getType();

            List<CRequestCreateDaigou.ExpressOrder> expressList = gson2.fromJson(orgDaigou.getExpress(), listType);

            response.setExpress(expressList );
        }


        // SUCCESS is set only after the order and every optional part have been copied into the
        // response.
        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/daigou/send", method = RequestMethod.POST)
    public ResponseEntity<?> addInvoice(@RequestBody CRequestSendDaigou request) {

        LoginContext context = LoginContextHolder.getContext();
        logger.info("daigou/send start " + context.getUserId());
        CResponseSendDaigou response = new CResponseSendDaigou();

        Gson gson = new Gson();
        String jsonLog = gson.toJson(request);
        logger.info("/daigou/send " + jsonLog);


        // The order to send is named in the request body, not in the path.
        OrgDaigou orgDaigou = orgDaigouMapper.findOne(request.getOrder_id());
        if (orgDaigou == null) {
            response.setCode(ResCode.ORDER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        if (context.getOrganisationId().intValue() != orgDaigou.getOrgId()) {
            response.setCode(ResCode.ORG_NOT_EXIST);

            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // The CNY amount becomes the invoice amount, so an order without one cannot be sent.
        if (orgDaigou.getAmountCny() == null) {
            response.setCode(ResCode.FIELDS_MISSING);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // An order that already has an invoice gets its current view back instead of a second
        // invoice, so a repeated send does not create a duplicate.
        if (orgDaigou.getInvoiceId() != null && orgDaigou.getInvoiceId().length() > 0) {
            return getOrder(orgDaigou.getId());

        }

        // The branch above has already returned for any order with an invoice id, so this block
        // runs for every order that has not been sent.
        if (orgDaigou.getInvoiceId() == null || orgDaigou.getInvoiceId().length() <= 0) {

            // Walks the organisation's wallets in list order and picks the first one whose
            // currency id resolves to "CNY" and whose disabled flag is 0. A null or empty list
            // skips everything and ends in the FAIL answer at the bottom.
            List<OrgWallet> orgWalletList = organisationModule.getOrgWalletList(context.getOrganisationId());
            if (orgWalletList != null && orgWalletList.size() > 0) {
                //choose CNY currency
                Gson gsonRequet = new Gson();
                String newjson = gsonRequet.toJson(orgWalletList);
                logger.info(newjson);
                OrgWallet orgWallet = null;
                for (int i = 0; i < orgWalletList.size(); i++) {
                    OrgWallet orgWalletTemp = orgWalletList.get(i);
                    String currencyStr = configService.getCurrencyById(orgWalletList.get(i).getCurrency());
                    if (currencyStr.equals("CNY") && orgWalletTemp.getDisabled() == 0 ) {
                        orgWallet = orgWalletTemp;
                        logger.info("getCurrencyById " + orgWallet.getAccountCode());
                        break;
                    }
                }

                // Having no enabled CNY wallet is reported as WALLET_NEED_CURRENCY.
                if (orgWallet == null) {
                    response.setCode(ResCode.WALLET_NEED_CURRENCY);
                    return new ResponseEntity<>(response, HttpStatus.OK);

                } else {
                    Gson gson1 = new Gson();
                    newjson = gson1.toJson(orgWallet);
                    logger.info(newjson);

                    // This request object is only filled in memory; its fields, after fixData, are
                    // copied into the Invoice built below.
                    CRequestCreateInvoice requestCreateInvoice = new CRequestCreateInvoice();
                    requestCreateInvoice.setUser_id(context.getUserId());
                    requestCreateInvoice.setWallet_id(orgWallet.getAccountCode());
                    requestCreateInvoice.setAmount(orgDaigou.getAmountCny());
                    requestCreateInvoice.setProduct_name(orgDaigou.getReference());
                    requestCreateInvoice.setPeriod_time(2592000);
                    requestCreateInvoice.setMax_open_count(99999);
                    requestCreateInvoice.setApp(1);
                    requestCreateInvoice.setCustomer_order_id(orgDaigou.getId());
                    requestCreateInvoice.setCustomer_reference(orgDaigou.getReference());
                    requestCreateInvoice.setReturn_url(this.selfConfirmationUrl);
                    requestCreateInvoice.setNotify_url(this.selfNotificationUrl);
                    requestCreateInvoice.setQrcode(false);
                    requestCreateInvoice.setSignature("");

                    // The user is looked up again by code to get the name, organisation and
                    // permissions the invoice needs; if none is found the answer is
                    // FAIL_NO_PERMISSION.
                    OrgUser user = organisationModule.getOrgUserByCode(requestCreateInvoice.getUser_id());
                    if(user == null) {
                        logger.error("no user id  " + requestCreateInvoice.getUser_id());
                        response.setCode(ResCode.FAIL_NO_PERMISSION);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    // fixData may adjust the request, so every later read of its fields sees the
                    // adjusted values.
                    requestCreateInvoice.fixData();

                    // Reloading the wallet by account code together with the user id ties the
                    // wallet to this user; if nothing is found the answer is FAIL_NO_PERMISSION.
                    OrgWallet wallet = orgWalletMapper.getOrgWallet(requestCreateInvoice.getWallet_id(), requestCreateInvoice.getUser_id());
                    if (wallet == null) {
                        logger.error("no wallet id");
                        response.setCode(ResCode.FAIL_NO_PERMISSION);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    // A null disabled value passes this check; any other value must equal the
                    // ENABLED code.
                    if (wallet.getDisabled() != null && !WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())){
                        logger.error("wallet disabled");
                        response.setCode(ResCode.WALLET_NOT_ENABLED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    // A user without CreateInvoice permission is answered with
                    // PERMISSION_AMOUNT_LIMITED.
                    if(!permissionModule.hasPermissionEx(user, PermissionEnum.CreateInvoice))
                    {
                        // no permission
                        response.setCode(ResCode.PERMISSION_AMOUNT_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }

                    Invoice invoice = new Invoice();
                    invoice.setUserName(user.getName());
                    invoice.setUserId(user.getCode());
                    invoice.setOrgId(user.getOrganisationId());

                    invoice.setWalletCode(requestCreateInvoice.getWallet_id());
                    invoice.setWalletName(wallet.getAccountName());
                    // The invoice takes the selected CNY wallet's currency id and name.
                    invoice.setCurrency(wallet.getCurrency());

                    invoice.setAmount(requestCreateInvoice.getAmount());
                    invoice.setDescription(requestCreateInvoice.getProduct_name());
                    invoice.setContactEmail("");
                    invoice.setContactPhone("");

                    invoice.setCustomerId(requestCreateInvoice.getCustomer_order_id());
                    invoice.setReference(requestCreateInvoice.getCustomer_reference());
                    invoice.setAttachmentsJson("");


                    invoice.setApp(requestCreateInvoice.getApp());
                    invoice.setReturnUrl(requestCreateInvoice.getReturn_url());
                    invoice.setNotifyUrl(requestCreateInvoice.getNotify_url());

                    invoice.setOpenCount(0);
                    // This 999 is always overwritten below: a positive max_open_count wins, so the
                    // 99999 set above gives 99999 unless fixData changed it, and a null or
                    // non-positive value gives 1000.
                    invoice.setMaxCount(999);
                    invoice.setInvoiceType(InvoiceTypeEnum.Daigou.getCode());
                    if (orgDaigou.getPayer() != null) {
                        invoice.setCustomerName(orgDaigou.getPayer());
                    } else {
                        invoice.setCustomerName("");
                    }

                    if (requestCreateInvoice.getMax_open_count() != null && requestCreateInvoice.getMax_open_count() > 0) {
                        invoice.setMaxCount(requestCreateInvoice.getMax_open_count());
                    } else {
                        // use system wide default
                        invoice.setMaxCount(1000);
                    }
                    // One timestamp is used for the invoice's create and modify dates and for the
                    // order's modified time.
                    String time = UTCTime.getUTCTime();
                    invoice.setCreateDate(time);
                    invoice.setModifyDate(time);
                    invoice.setStatus(InvoiceStatusEnum.SENT.getCode());
                    invoice.setCancelStatus(0);
                    // The new id becomes the invoice's orderId and is also the key stored on the
                    // order to link the two.
                    String newId = noSqlServiceModule.getInvoiceID(user.getOrganisationId());
                    invoice.setOrderId(newId);
                    invoice.setApp(requestCreateInvoice.getApp());
                    logger.info("to save " + newId);
                    // save returns the affected row count. When it is not positive, the order
                    // stays unlinked, control falls through to FAIL, and send can be tried again.
                    int index =  invoiceMapper.save(invoice);
                    if (index > 0) {
                        // Links the order to the invoice, builds its URL from the frontend prefix,
                        // records the wallet used and moves the status to PENDING.
                        orgDaigou.setInvoiceId(newId);
                        orgDaigou.setInvoiceUrl(FRONTEND_URL + newId);
                        orgDaigou.setModifiedTime(time);
                        orgDaigou.setStatus(DaigouStatusEnum.PENDING.getDesc());
                        orgDaigou.setWalletId(orgWallet.getAccountCode());
                        orgDaigouMapper.updateEx(orgDaigou);

                        // The counters are read, increased and written back while this thread
                        // holds the lock on the injected module, so concurrent sends in the same
                        // process do not lose an increment. longValue drops the fraction, so an
                        // amount of 12.75 adds 12.
                        synchronized (noSqlServiceModule) {
                        Long userDailyMoney = noSqlServiceModule.getDailySendMoney(user.getOrganisationId());
                        Long userTotalMoney = noSqlServiceModule.getTotalSendMoney(user.getOrganisationId());
                        userDailyMoney = userDailyMoney + invoice.getAmount().longValue();
                        userTotalMoney = userTotalMoney + invoice.getAmount().longValue();
                        noSqlServiceModule.setDailySendMoney(user.getOrganisationId(), userDailyMoney);
                        noSqlServiceModule.setTotalSendMoney(user.getOrganisationId(), userTotalMoney);
                        }


                        logger.info("daigou/send save " + context.getUserId());

                        // Answers with the full order view, which now includes the invoice id and
                        // URL.
                        return getOrder(orgDaigou.getId());
                    }
                }
            }
        }
        // Reached when the organisation has no wallets or the invoice save changed no rows.
        response.setCode(ResCode.FAIL);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/daigou", method = RequestMethod.PUT)
    public ResponseEntity<?> modifyOrder(@RequestBody CRequestModifyDaigou request) {

        LoginContext context = LoginContextHolder.getContext();

        CResponseDaigouInfo response = new CResponseDaigouInfo();

        // Invalid input gives 400 before any lookup is made.
        if (!request.checkData()) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return new ResponseEntity<CResponseDaigouInfo>(response, HttpStatus.BAD_REQUEST);
        }

        OrgDaigou orgDaigou = orgDaigouMapper.findOne(request.getOrder_id());
        if (orgDaigou == null) {
            response.setCode(ResCode.ORDER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }


        // Canceled and paid orders are frozen, and any change to them is answered with FAIL.
        if (orgDaigou.getStatus().equals(DaigouStatusEnum.CANCELED.getDesc()) ||
                orgDaigou.getStatus().equals(DaigouStatusEnum.PAID.getDesc())) {
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        orgDaigou.setPayer(request.getPayer());

        // The linked invoice is loaded so that edits can be copied onto it; every copy step checks
        // for null first.
        Invoice invoice = invoiceMapper.findOne(orgDaigou.getInvoiceId());



        // The organisation check happens before anything is saved, so a foreign order is never
        // written.
        if (context.getOrganisationId().intValue() != orgDaigou.getOrgId()) {
            response.setCode(ResCode.ORG_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // The stored express JSON is replaced as a whole, using the list type that getOrder reads
        // it back with.
        if (request.getExpress() != null) {
            Gson gson2 = new Gson();
            Type listType = new TypeToken<List<CRequestCreateDaigou.ExpressOrder>>(){}.getType();

            String expressList = gson2.toJson(request.getExpress(), listType);
            orgDaigou.setExpress(expressList);

        }

        // A new reference is copied to the invoice in any status that passed the frozen check.
        if (request.getReference() != null) {
            orgDaigou.setReference(request.getReference());
            if (invoice != null) {
                invoice.setReference(orgDaigou.getReference());
                invoiceMapper.updateEx(invoice);
            }
        }

        if (request.getPayer() != null) {
            if (orgDaigou.getStatus().equals(DaigouStatusEnum.CREATED.getDesc())) {
                orgDaigou.setPayer(request.getPayer());
                if (invoice != null) {
                    invoice.setCustomerName(orgDaigou.getPayer());
                    invoiceMapper.updateEx(invoice);
                }
            }
        }

        // The amount changes only while the order is CREATED; once send has set it to PENDING, the
        // invoice amount is fixed. For example, "20.00" on a CREATED order with an invoice sets
        // both order amounts and the invoice amount to 20.00.
        if (request.getCny_amount() != null &&  request.getCny_amount().length() > 0) {
            if (orgDaigou.getStatus().equals(DaigouStatusEnum.CREATED.getDesc())) {
                orgDaigou.setAmountCny(new BigDecimal(request.getCny_amount()));
                orgDaigou.setAmount(new BigDecimal(request.getCny_amount()));
                if (invoice != null) {
                    invoice.setAmount(orgDaigou.getAmountCny());
                    invoiceMapper.updateEx(invoice);
                }
            }
        }

        // The modified time is set on every accepted request, even when no field changed.
        String time = UTCTime.getUTCTime();
        orgDaigou.setModifiedTime(time);

        //cancel
        if (request.getDelete() != null && request.getDelete()) {
            if (request.getDelete()) {

                // Cancelling takes priority over marking as paid in the same request. It sets
                // CANCELED, copies the payer onto the invoice as its customer name (empty when
                // null) and sets the invoice's cancelStatus to 1.
                logger.info("orgDaigou.getId() " + orgDaigou.getId());
                //update DB
                orgDaigou.setStatus(DaigouStatusEnum.CANCELED.getDesc());

                //update Invoice
                if (invoice != null) {
                    logger.info("orgDaigou.getInvoiceId() " + orgDaigou.getInvoiceId());

                    if (orgDaigou.getPayer() == null) {
                        invoice.setCustomerName("");
                    } else {
                        invoice.setCustomerName(orgDaigou.getPayer());
                    }
                    invoice.setCancelStatus(1);
                    invoiceMapper.updateEx(invoice);
                }
            }

            //manual set to paid
        } else if (request.getManual_paid() != null &&
                orgDaigou.getManualPaid() == 0 && request.getManual_paid() == true) {
            // Manual payment needs the stored flag at 0, the request flag true and a status other
            // than PAID. It sets the flag to 1, the status to PAID and the paid time to this
            // request's time, and it gives the invoice the same cancelStatus 1 as cancelling does.
            if (!orgDaigou.getStatus().equals(DaigouStatusEnum.PAID.getDesc())) {
                orgDaigou.setManualPaid(1);
                orgDaigou.setStatus(DaigouStatusEnum.PAID.getDesc());
                orgDaigou.setPaidTime(time);

                if (invoice != null) {
                    if (orgDaigou.getPayer() == null) {
                        invoice.setCustomerName("");
                    } else {
                        invoice.setCustomerName(orgDaigou.getPayer());
                    }
                    invoice.setCancelStatus(1);
                    invoiceMapper.updateEx(invoice);
                }

            }
        }

        // Sent orders are saved and returned here, so the amount step below applies only to orders
        // without an invoice.
        if (orgDaigou.getInvoiceId() != null && orgDaigou.getInvoiceId().length() > 0) {
            orgDaigouMapper.updateEx(orgDaigou);
            return getOrder(orgDaigou.getId());
        }

        if (request.getCny_amount() != null &&  request.getCny_amount().length() > 0) {
            orgDaigou.setAmountCny(new BigDecimal(request.getCny_amount()));
            orgDaigou.setAmount(new BigDecimal(request.getCny_amount()));
        }
        // Saves the order and answers with the view that getOrder builds, so the response matches
        // a later read.
        orgDaigouMapper.updateEx(orgDaigou);

        return getOrder(orgDaigou.getId());
    }

    @RequestMapping(value = "/daigous", method = RequestMethod.GET)
    public ResponseEntity<?> getDaigous(
            @RequestParam(value = "after", required = false) String time,
            @RequestParam(value = "limit", required = true) Integer size,
            @RequestParam(value = "filter", required = false) String filter) {

        CResponseDaigouList responseBody = new CResponseDaigouList();

        LoginContext context = LoginContextHolder.getContext();

        // When no "after" cutoff is given, a far-future time string is passed to the query in its
        // place.
        String dataTime = time;
        if (dataTime == null) {
            dataTime = "2999-05-22 01:01:01";
        }
        List<OrgDaigou> daigoulist = null;

        // The filter picks the mapper query: none, "paid", "unpaid" or "manual_paid". Any other
        // value leaves the list null, and the body is returned with no list at all.
        if (filter == null) {
            // Listing is scoped to the caller's user id, while getOrder checks access by
            // organisation.
            daigoulist = orgDaigouMapper.getOrderListByUser(context.getUserId(), dataTime, size);
        } else if (filter.equals("paid")) {
            daigoulist = orgDaigouMapper.getOrderListByUserEx1(context.getUserId(), dataTime, size);
        } else if (filter.equals("unpaid")) {
            daigoulist = orgDaigouMapper.getOrderListByUserEx2(context.getUserId(), dataTime, size);
        } else if (filter.equals("manual_paid")) {
            daigoulist = orgDaigouMapper.getOrderListByUserManualPaid(context.getUserId(), dataTime, size);
        }


        if (daigoulist != null && daigoulist.size() > 0) {

            // The invoice ids of the whole page are gathered so that one batch query fetches every
            // matching transaction order, instead of one query per order.
            List<String> daigouIDList = new ArrayList<>();
            for (int i = 0; i < daigoulist.size(); i++) {
                daigouIDList.add(daigoulist.get(i).getInvoiceId());
            }
            List<TransactionOrder> transactionOrders = transactionOrderMapper.selectByInvoiceIdList(daigouIDList);

            responseBody.list = new ArrayList<>();


            for (int i = 0; i < daigoulist.size(); i++) {

                CResponseDaigouInfo daigou = new CResponseDaigouInfo();

                OrgDaigou orgDaigou = daigoulist.get(i);

                daigou.setOrder_id(orgDaigou.getId());
                daigou.setInvoice_id(orgDaigou.getInvoiceId());
                daigou.setInvoice_url(orgDaigou.getInvoiceUrl());
                daigou.setStatus(orgDaigou.getStatus());
                if (orgDaigou.getAmount() != null) {
                    daigou.setAmount(orgDaigou.getAmount().toString());
                }
                if (orgDaigou.getAmountCny() != null) {
                    daigou.setCny_amount(orgDaigou.getAmountCny().toString());
                }
                daigou.setManual_paid(orgDaigou.getManualPaid());

                daigou.setCreated_time(UTCTime.getUTCMillis(orgDaigou.getCreatedTime(), "yyyy-MM-dd HH:mm:ss"));
                daigou.setCreated_time_str(orgDaigou.getCreatedTime());
                daigou.setModified_time(UTCTime.getUTCMillis(orgDaigou.getModifiedTime(), "yyyy-MM-dd HH:mm:ss"));
                daigou.setModified_time_str(orgDaigou.getModifiedTime());
                if (orgDaigou.getPaidTime() != null && orgDaigou.getPaidTime().length() > 0) {
                    daigou.setPaid_time(UTCTime.getUTCMillis(orgDaigou.getPaidTime(), "yyyy-MM-dd HH:mm:ss"));
                    daigou.setPaid_time_str(orgDaigou.getPaidTime());
                }
                daigou.setRate(orgDaigou.getRate());
                daigou.setFee(orgDaigou.getFee());
                daigou.setPayment_method(orgDaigou.getPaymentMethod());
                daigou.setReference(orgDaigou.getReference());
                daigou.setPayer(orgDaigou.getPayer());

                // The transaction is matched by comparing its customer order id with the order's
                // invoice id, and the first match is used. Here the rate is divided by 100000000
                // (650000000 becomes 6.5), and the fee is the merchant fee alone, unlike getOrder.
                if (orgDaigou.getInvoiceId() != null) {


                    TransactionOrder transactionOrder = null;
                    for (int j = 0; j < transactionOrders.size(); j++) {
                        if (transactionOrders.get(j).getCustomerOrderId().equals(orgDaigou.getInvoiceId())) {
                            transactionOrder = transactionOrders.get(j);
                            break;
                        }
                    }

                    if (transactionOrder != null) {
                        daigou.setTrans_amount(transactionOrder.getAmount().toString());
                        daigou.setTrans_currency(transactionOrder.getCurrency());
                        daigou.setRate(transactionOrder.getRate().divide(new BigDecimal((100000000))));
                        daigou.setFee(transactionOrder.getMerchantFee());
                    }
                }

                // Parses the stored express JSON back into the typed list, as getOrder does.
                if (orgDaigou.getExpress() != null) {
                    Gson gson2 = new Gson();
                    Type listType = new TypeToken<List<CRequestCreateDaigou.ExpressOrder>>(){}.getType();

                    List<CRequestCreateDaigou.ExpressOrder> expressList = gson2.fromJson(orgDaigou.getExpress(), listType);
                    daigou.setExpress(expressList);
                }

                responseBody.list.add(daigou);
            }
            // Both exits return 200; an empty result leaves the list field unset instead of
            // sending an empty list.
            return new ResponseEntity<>(responseBody, HttpStatus.OK);
        }
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    // Reads an X.509 certificate from a file URL, takes its public key, Base64-encodes the key's
    // encoded bytes and prints them between marker lines. None of the endpoints above call it.
    public static void main( String[] args ) throws Exception
    {

        URL url = null;
        try {
            url = new URL("file:///Users/developer/PycharmProjects/python_portal_service/public_encrypt_2048.cer");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        System.out.println("Publc Key Directory:" + url.getFile());
        X509Certificate cert = null;
        try {
            // getFile turns the file URL into a filesystem path for FileInputStream; any read or
            // parse error is printed and leaves cert null.
            cert = X509Certificate.getInstance(new FileInputStream(url.getFile()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        assert cert != null;
        PublicKey publicKey = cert.getPublicKey();

        String publicKeyString = "";
        try {
            // getEncoded returns the key in its standard encoded form, and those bytes are what
            // get Base64-encoded and printed.
            publicKeyString = Base64.encode(publicKey.getEncoded());
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("-----------------public key--------------------");
        System.out.println(publicKeyString);
        System.out.println("-----------------public key--------------------");


    }
}
