/*
 * Serves the organisation-side invoice endpoints under /org: listing, creating (optionally from a
 * saved draft), deleting, copying into a new draft, sharing, mailing again, and paying an invoice
 * from the caller's organisation wallets. Each handler reads the caller from LoginContextHolder
 * and reports its outcome through a ResCode in the body, with HTTP 200 on every return path;
 * exceptions caught in a handler's try block are logged and mapped to ResCode.UNKNOW. Invoices
 * live behind InvoiceMapper and drafts behind InvoiceDraftMapper, and an invoice's order id is the
 * key appended to the frontend URL for shared links and e-mails. Payment picks a payer wallet by
 * currency rules, hands the transfer to AppPaymentService, marks the invoice SUCCESS after a
 * successful direct payment and starts an asynchronous notification for the resulting transaction.
 */
package net.misara.merchant.controller.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InvoiceAttachment;
import net.misara.common.domain.InvoiceQueryCondition;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.InvoiceVO;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.mail.MailService;
import net.misara.common.model.Invoice;
import net.misara.common.model.InvoiceDraft;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.PageResult;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.DefaultResponseBody;
import net.misara.merchant.controller.invoice.request.RequestInvoiceToWallet;
import net.misara.merchant.controller.invoice.request.RequestResendByEmailBody;
import net.misara.merchant.controller.invoice.request.SendInvoiceRequest;
import net.misara.merchant.controller.invoice.response.GetInvoiceListResponse;
import net.misara.merchant.controller.invoice.response.SendInvoiceResponse;
import net.misara.merchant.controller.invoice.response.ShareInvoiceResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.InvoiceDraftMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.AsyncService;
import net.misara.merchant.service.ConfigService;
import net.misara.merchant.service.IAccountModule;
import net.misara.merchant.service.IEWalletPermissionModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.risk.RuleManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no request state of its own, only injected collaborators and configuration strings, so all
 * per-request data comes from LoginContextHolder and the request bodies; the one piece of
 * cross-request coordination is the synchronized counter update in createInvoice.
 */
@RestController
@RequestMapping("/org")
public class InvoiceController {
    private static final Logger logger = LoggerFactory.getLogger(InvoiceController.class);

    /**
     * Base URL that an invoice's order id is appended to with no separator, both for shared links
     * and for the link in the mailed invoice; with base B and order id 7 the link is B7, so the
     * configured value must already end with whatever delimiter the frontend expects.
     */
    @Value("${invoice.frontend.url}")
    private String invoiceFrontEndUrl;

    /**
     * Combined with emailPersonal into the sender string "personal <from>" that sendInvoiceRequest
     * hands to MailService.
     */
    @Value("${misara.email.from}")
    private String emailFrom;

    /**
     * Display-name half of that sender string; with personal P and address A the sender becomes "P
     * <A>".
     */
    @Value("${misara.email.personal}")
    private String emailPersonal;

    /**
     * Passed unchanged as the notification URL argument to every AppPaymentService payment call
     * made by invoiceToWallet.
     */
    @Value("${misara.self.notification.url}")
    private String SELF_NOTIFICATION;

    @Autowired
    private IPermissionModule permissionModule;

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private IAccountModule accountModule;

    /**
     * Used only by createInvoice, where looking the wallet up by wallet code together with the
     * caller's user id doubles as the access check; the other handlers fetch wallets through
     * organisationModule.getOrgWallet instead.
     */
    @Autowired
    private OrgWalletMapper orgWalletMapper;

    /**
     * Store for sent invoices, keyed by the invoice's order id, which findOne, delete and the
     * shared link all use.
     */
    @Autowired
    private InvoiceMapper invoiceMapper;

    /**
     * Store for drafts; a draft id is reused as the order id when the draft is sent through
     * createInvoice, and drafts are written by duplicateInvoice.
     */
    @Autowired
    private InvoiceDraftMapper invoiceDraftMapper;

    @Autowired
    private MailService mailService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    /**
     * Issues invoice ids per organisation and holds each organisation's daily and total sent-money
     * counters; createInvoice also uses this bean as the monitor for updating those counters.
     */
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private RuleManager ruleManager;

    /**
     * Performs the actual wallet-to-wallet transfers for invoiceToWallet; each call returns a
     * WalletToWalletResponse whose code, transaction id or redirect URL is copied into this
     * controller's response.
     */
    @Autowired
    private AppPaymentService appPaymentService;

    @Autowired
    private IUserDataModule userDataModule;

    @Autowired
    private IEWalletPermissionModule eWalletPermissionModule;

    /**
     * Used only by sendWechatNotify to push a transaction to the asynchronous notifier without
     * blocking the request.
     */
    @Autowired
    private AsyncService asyncService;

    /**
     * Returns one page of invoices visible to the caller, enriched with timestamps in UTC
     * milliseconds, parsed attachments and the linked transaction id. The query condition is bound
     * from request parameters, scoped to the caller before use, and echoed back as page number,
     * size and total.
     */
    @RequestMapping(value = "/invoice", method = RequestMethod.GET)
    public ResponseEntity<?> getInvoiceList(InvoiceQueryCondition queryCondition) {
        GetInvoiceListResponse response = new GetInvoiceListResponse();
        LoginContext context = LoginContextHolder.getContext();
        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_VIEW)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
            } else {
                // The admin flag, together with the organisation and user ids, is written into the
                // condition before any query runs, so both the count and the find below see the
                // same scope.
                boolean isAdmin = organisationModule.isAdmin(context.getOrganisationId(), context.getUserId());
                queryCondition.prepareQueryConditon(context.getOrganisationId(), context.getUserId(), isAdmin);
                // A total is only counted when the caller did not supply a non-zero one, so a
                // client that sends back the total from the first page skips the count query on
                // later pages; a stale total sent by the client is returned as is.
                if (queryCondition.getTotalNum() == null || queryCondition.getTotalNum() == 0) {
                    queryCondition.setTotalNum(invoiceMapper.countByCondition(queryCondition));
                }
                List<InvoiceVO> invoiceVOList = new ArrayList<>();
                // Rows come back already filtered and paged by the condition; an empty or null
                // list simply yields an empty result page with SUCCESS.
                List<Invoice> invoiceList = invoiceMapper.findByCondition(queryCondition);
                if (CollectionUtils.isNotEmpty(invoiceList)) {
                    for (Invoice invoice : invoiceList) {
                        InvoiceVO invoiceVO = new InvoiceVO();
                        // Copies same-named properties first, then overrides the fields that need
                        // conversion: the two dates and the attachment list.
                        BeanUtils.copyProperties(invoice, invoiceVO);
                        // Stored dates are strings in the "yyyy-MM-dd HH:mm:ss" pattern and are
                        // turned into UTC epoch milliseconds for the client.
                        invoiceVO.setCreateTime(UTCTime.getUTCMillis(invoice.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
                        invoiceVO.setModifyTime(UTCTime.getUTCMillis(invoice.getModifyDate(), "yyyy-MM-dd HH:mm:ss"));
                        // Attachments are kept on the invoice as a JSON array string and parsed
                        // back into InvoiceAttachment objects for each row.
                        invoiceVO.setAttachments(JSON.parseArray(invoice.getAttachmentsJson(), InvoiceAttachment.class));
                        // One lookup per invoice, keyed by the invoice's order id; when no
                        // transaction exists yet the view's transaction id is left null.
                        TransactionOrder transactionOrder = transactionOrderModule.getOrderByInvoiceId(invoice.getOrderId());
                        invoiceVO.setTransactionId(transactionOrder != null ? transactionOrder.getOrderId() : null);
                        invoiceVOList.add(invoiceVO);
                    }
                }
                // The page metadata mirrors the condition, so the returned total is either the
                // freshly counted one or the one the client passed in.
                PageResult<InvoiceVO> pageResult = new PageResult();
                pageResult.setResult(invoiceVOList);
                pageResult.setCurrentPageNo(queryCondition.getPageNo());
                pageResult.setPageSize(queryCondition.getPageSize());
                pageResult.setTotalNum(queryCondition.getTotalNum());
                response.setPage(pageResult);
                response.setCode(ResCode.SUCCESS);
            }
        } catch (Exception ex) {
            // Any failure, including a parse error in one row's attachments, discards the whole
            // page and returns only the UNKNOW code.
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Creates and sends an invoice against one of the caller's wallets, optionally promoting an
     * existing draft whose id then becomes the invoice id. Checks run in this order: operate
     * permission, request data, wallet access, draft existence and ownership, wallet enabled, and
     * the finer CreateInvoice permission. After saving it mails the customer, removes the draft,
     * adds the amount to the organisation's sent-money counters and returns the id and shared
     * link.
     */
    @RequestMapping(value = "/invoice/send", method = RequestMethod.POST)
    public ResponseEntity<?> createInvoice(@RequestBody SendInvoiceRequest request) {
        SendInvoiceResponse response = new SendInvoiceResponse();
        LoginContext context = LoginContextHolder.getContext();
        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
            } else {
                // Field validation happens before any store lookup, so malformed requests cost no
                // database access.
                if (!request.checkData()) {
                    response.setCode(ResCode.FAIL_CHECK_DATA);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }
                // The wallet is looked up by code and caller together; a null result covers both
                // an unknown wallet and one the caller may not use, and both are reported as
                // FAIL_NO_PERMISSION.
                OrgWallet wallet = orgWalletMapper.getOrgWallet(request.getWalletCode(), context.getUserId());
                if (wallet == null) {
                    response.setCode(ResCode.FAIL_NO_PERMISSION);
                } else {
                    String id = request.getId();
                    // A non-blank id means the request sends an existing draft; a blank or missing
                    // id creates a fresh invoice with a newly issued id.
                    if (StringUtils.isNotBlank(id)) {
                        InvoiceDraft invoiceDraft = invoiceDraftMapper.findOne(id);
                        if (invoiceDraft == null) {
                            response.setCode(ResCode.INVOICE_DRAFT_NOT_EXIST);
                            return new ResponseEntity<>(response, HttpStatus.OK);
                        }
                        // Both sides go through String.valueOf so that ids of different numeric
                        // types still match, e.g. a Long 5 and an Integer 5 both become "5"; a
                        // draft of another organisation is refused.
                        if (!String.valueOf(context.getOrganisationId()).equals(String.valueOf(invoiceDraft.getOrgId()))) {
                            response.setCode(ResCode.FAIL_NO_PERMISSION);
                            return new ResponseEntity<>(response, HttpStatus.OK);
                        }
                    }
                    // A null disabled flag counts as enabled; only a non-null value different from
                    // the ENABLED code blocks the invoice.
                    if (wallet.getDisabled() != null && !WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())) {
                        response.setCode(ResCode.WALLET_NOT_ENABLED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                    OrgUser orgUser = organisationModule.getOrgUserByCode(context.getUserId());
                    // This second, object-based permission check is separate from the
                    // INVOICE_OPERATE check above, and its failure is reported as
                    // PERMISSION_AMOUNT_LIMITED.
                    if (!permissionModule.hasPermissionEx(orgUser, PermissionEnum.CreateInvoice)) {
                        response.setCode(ResCode.PERMISSION_AMOUNT_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                    // The invoice owner is the caller's OrgUser, not the draft's original author.
                    Invoice invoice = new Invoice();
                    invoice.setUserName(orgUser.getName());
                    invoice.setUserId(orgUser.getCode());
                    invoice.setOrgId(context.getOrganisationId());
                    invoice.setWalletCode(request.getWalletCode());
                    invoice.setWalletName(wallet.getAccountName());
                    // Currency comes from the chosen wallet, never from the request, so the
                    // invoice is always in the wallet's currency.
                    invoice.setCurrency(wallet.getCurrency());
                    invoice.setAmount(request.getAmount());
                    invoice.setCustomerName(request.getCustomerName());
                    invoice.setContactEmail(request.getContactEmail());
                    invoice.setContactPhone(request.getContactPhone());
                    invoice.setDescription(request.getDescription());
                    invoice.setReference(request.getReference());
                    // Attachments are serialised into a JSON string column; listing parses this
                    // string back.
                    invoice.setAttachmentsJson(JSON.toJSONString(request.getAttachments()));
                    // One timestamp serves both create and modify dates so a new invoice starts
                    // unmodified.
                    String time = UTCTime.getUTCTime();
                    invoice.setCreateDate(time);
                    invoice.setModifyDate(time);
                    invoice.setStatus(InvoiceStatusEnum.SENT.getCode());
                    // Reusing the draft id keeps any link already built from it valid; otherwise a
                    // new id is issued per organisation.
                    String invoiceId = StringUtils.isNotBlank(id) ? id : noSqlServiceModule.getInvoiceID(context.getOrganisationId());
                    invoice.setOrderId(invoiceId);
                    invoice.setApp(request.getApp());
                    // New invoices start with no opens, an open limit of 999, cancel status 0 and
                    // an empty token.
                    invoice.setOpenCount(0);
                    invoice.setMaxCount(999);
                    invoice.setCancelStatus(0);
                    invoice.setToken("");
                    // Order matters: the invoice is saved before the mail is sent and before the
                    // draft is removed, so an exception in mailing lands in the catch with the
                    // invoice already stored and the draft still present.
                    invoiceMapper.save(invoice);
                    sendInvoiceRequest(invoice);
                    // Only a promoted draft is deleted; its content now lives in the saved invoice
                    // under the same id.
                    if (StringUtils.isNotBlank(id)) {
                        invoiceDraftMapper.delete(id);
                    }

                    // add the invoice amount to the organisation's daily and total sent money
                    synchronized (noSqlServiceModule) {
                    Long userDailyMoney = noSqlServiceModule.getDailySendMoney(orgUser.getOrganisationId());
                    Long userTotalMoney = noSqlServiceModule.getTotalSendMoney(orgUser.getOrganisationId());
                    // longValue drops the fractional part, so an amount of 12.75 adds 12 to each
                    // counter.
                    userDailyMoney += invoice.getAmount().longValue();
                    userTotalMoney += invoice.getAmount().longValue();
                    noSqlServiceModule.setDailySendMoney(orgUser.getOrganisationId(), userDailyMoney);
                    noSqlServiceModule.setTotalSendMoney(orgUser.getOrganisationId(), userTotalMoney);
                    }
                    response.setId(invoiceId);
                    // Same link format as shareInvoice and the mailed invoice: base URL followed
                    // directly by the invoice id.
                    response.setSharedLink(invoiceFrontEndUrl + invoiceId);
                    response.setAmount(invoice.getAmount());
                    response.setCurrency(invoice.getCurrency());
                    response.setCode(ResCode.SUCCESS);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Deletes an invoice once the caller has operate permission and is bound to the invoice's
     * wallet; the invoice's status is not checked, so a paid invoice can be deleted too.
     */
    @RequestMapping(value = "/invoice/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteInvoice(@PathVariable("id") String id) {
        DefaultResponseBody response = new DefaultResponseBody();
        LoginContext context = LoginContextHolder.getContext();
        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
            } else {
                Invoice invoice = invoiceMapper.findOne(id);
                if (invoice == null) {
                    response.setCode(ResCode.INVOICE_NOT_EXIST);
                } else if (!accountModule.isUserBindToWallet(context.getUserId(), invoice.getWalletCode())) {
                    response.setCode(ResCode.FAIL_NO_PERMISSION);
                } else {
                    invoiceMapper.delete(id);
                    response.setCode(ResCode.SUCCESS);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Copies an existing invoice into a new draft owned by the caller and returns the draft's id.
     * The same wallet-binding, wallet-existence and wallet-enabled checks as sharing and resending
     * apply, but the invoice's status is not checked, so paid invoices can also be copied.
     */
    @RequestMapping(value = "/invoice/dup/{id}", method = RequestMethod.POST)
    public ResponseEntity<?> duplicateInvoice(@PathVariable("id") String id) {
        DefaultResponseBody response = new DefaultResponseBody();
        LoginContext context = LoginContextHolder.getContext();
        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
            } else {
                Invoice invoice = invoiceMapper.findOne(id);
                if (invoice == null) {
                    response.setCode(ResCode.INVOICE_NOT_EXIST);
                } else if (!accountModule.isUserBindToWallet(context.getUserId(), invoice.getWalletCode())) {
                    response.setCode(ResCode.FAIL_NO_PERMISSION);
                } else {
                    // The wallet is fetched again for the caller to confirm it still exists and is
                    // enabled before a draft is built on it.
                    OrgWallet wallet = organisationModule.getOrgWallet(invoice.getWalletCode(), context.getUserId());
                    if (wallet == null) {
                        response.setCode(ResCode.WALLET_NOT_EXIST);
                    } else if (wallet.getDisabled() != null && !WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())) {
                        response.setCode(ResCode.WALLET_NOT_ENABLED);
                    } else {
                        OrgUser orgUser = organisationModule.getOrgUserByCode(context.getUserId());
                        // Owner and timestamps are overwritten only on the loaded object; no
                        // update is issued, so the stored invoice keeps its values.
                        invoice.setUserName(orgUser.getName());
                        invoice.setUserId(orgUser.getCode());
                        String time = UTCTime.getUTCTime();
                        invoice.setCreateDate(time);
                        invoice.setModifyDate(time);
                        InvoiceDraft invoiceDraft = new InvoiceDraft();
                        // Copies same-named properties from the invoice into the draft, then drops
                        // attachments so the copy starts without them.
                        BeanUtils.copyProperties(invoice, invoiceDraft);
                        invoiceDraft.setAttachmentsJson(null);
                        // The draft id comes from the same per-organisation id source as invoice
                        // ids, so when the draft is later sent through createInvoice this id
                        // becomes the invoice's order id.
                        String newId = noSqlServiceModule.getInvoiceID(context.getOrganisationId());
                        invoiceDraft.setId(newId);
                        invoiceDraftMapper.save(invoiceDraft);
                        response.setId(newId);
                        response.setCode(ResCode.SUCCESS);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Returns the shareable link for an unpaid invoice the caller may act on. The link is the
     * frontend base URL followed by the invoice's order id.
     */
    @RequestMapping(value = "/invoice/share/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> shareInvoice(@PathVariable("id") String id) {
        ShareInvoiceResponse response = new ShareInvoiceResponse();
        LoginContext context = LoginContextHolder.getContext();
        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
            } else {
                Invoice invoice = invoiceMapper.findOne(id);
                if (invoice == null) {
                    response.setCode(ResCode.INVOICE_NOT_EXIST);
                } else if (!accountModule.isUserBindToWallet(context.getUserId(), invoice.getWalletCode())) {
                    response.setCode(ResCode.FAIL_NO_PERMISSION);
                } else if (invoice.getStatus() > InvoiceStatusEnum.PENDING.getCode()) {
                    response.setCode(ResCode.INVOICE_CANT_SHARE);
                } else {
                    OrgWallet wallet = organisationModule.getOrgWallet(invoice.getWalletCode(), context.getUserId());
                    if (wallet == null) {
                        response.setCode(ResCode.WALLET_NOT_EXIST);
                    } else if (wallet.getDisabled() != null && !WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())) {
                        response.setCode(ResCode.WALLET_NOT_ENABLED);
                    } else {
                        // For base B and order id 42 the link is B42, exactly the format
                        // createInvoice returned.
                        String sharedLink = invoiceFrontEndUrl + invoice.getOrderId();
                        response.setSharedLink(sharedLink);
                        response.setCode(ResCode.SUCCESS);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Mails an unpaid invoice again to its stored contact address after the usual permission,
     * wallet-binding and wallet-enabled checks.
     */
    @RequestMapping(value = "/invoice/resend/{id}", method = RequestMethod.POST)
    public ResponseEntity<?> resendInvoice(@PathVariable("id") String id) {
        DefaultResponseBody response = new DefaultResponseBody();
        LoginContext context = LoginContextHolder.getContext();
        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
            } else {
                Invoice invoice = invoiceMapper.findOne(id);
                if (invoice == null) {
                    response.setCode(ResCode.INVOICE_NOT_EXIST);
                } else if (!accountModule.isUserBindToWallet(context.getUserId(), invoice.getWalletCode())) {
                    response.setCode(ResCode.FAIL_NO_PERMISSION);
                } else {
                    OrgWallet wallet = organisationModule.getOrgWallet(invoice.getWalletCode(), context.getUserId());
                    if (wallet == null) {
                        response.setCode(ResCode.WALLET_NOT_EXIST);
                    } else if (wallet.getDisabled() != null && !WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())) {
                        response.setCode(ResCode.WALLET_NOT_ENABLED);
                    } else if (invoice.getStatus() > InvoiceStatusEnum.PENDING.getCode()) {
                        response.setCode(ResCode.INVOICE_HAS_BEEN_PAID);
                    } else {
                        // If the stored contact e-mail is blank nothing is sent, yet SUCCESS is
                        // still returned.
                        sendInvoiceRequest(invoice);
                        response.setCode(ResCode.SUCCESS);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Like resendInvoice, but mails the invoice to an address supplied in the request body instead
     * of the stored one.
     */
    @RequestMapping(value = "/invoice/resendbyemail", method = RequestMethod.POST)
    public ResponseEntity<?> resendInvoiceByEmail(@RequestBody RequestResendByEmailBody request) {
        DefaultResponseBody response = new DefaultResponseBody();
        LoginContext context = LoginContextHolder.getContext();
        try {
            if (!permissionModule.hasPermission(context.getUserId(), PermissionCode.INVOICE_OPERATE)) {
                response.setCode(ResCode.FAIL_NO_PERMISSION);
            } else {
                Invoice invoice = invoiceMapper.findOne(request.getId());
                if (invoice == null) {
                    response.setCode(ResCode.INVOICE_NOT_EXIST);
                } else if (!accountModule.isUserBindToWallet(context.getUserId(), invoice.getWalletCode())) {
                    response.setCode(ResCode.FAIL_NO_PERMISSION);
                } else {
                    OrgWallet wallet = organisationModule.getOrgWallet(invoice.getWalletCode(), context.getUserId());
                    if (wallet == null) {
                        response.setCode(ResCode.WALLET_NOT_EXIST);
                    } else if (wallet.getDisabled() != null && !WalletStatusEnum.ENABLED.getCode().equals(wallet.getDisabled())) {
                        response.setCode(ResCode.WALLET_NOT_ENABLED);
                    } else if (invoice.getStatus() > InvoiceStatusEnum.PENDING.getCode()) {
                        response.setCode(ResCode.INVOICE_HAS_BEEN_PAID);
                    } else if (invoice.getApp() <= 0) {
                        response.setCode(ResCode.INVOICE_NOT_SUPPORT_MODIFY_EMAIL_ADDRESS);
                    } else {
                        // The new address is set only on the in-memory invoice used for this mail;
                        // no update is issued, so the stored contact e-mail stays unchanged.
                        invoice.setContactEmail(request.getEmail());
                        sendInvoiceRequest(invoice);
                        response.setCode(ResCode.SUCCESS);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Pays an unpaid invoice from one of the caller's organisation wallets. It first checks
     * request fields, then permissions by function and payment method, then the invoice, then the
     * payment password, and finally scans the caller's wallets for the first one whose currency
     * fits the payee wallet. The first payment type tested and DD are settled directly and mark
     * the invoice SUCCESS; POLIPAY returns a redirect URL and leaves the invoice status unchanged
     * here.
     */
    @Transactional
    @RequestMapping(value = "/invoice/wallet/towallet", method = RequestMethod.POST)
    public ResponseEntity<?> invoiceToWallet(@RequestBody RequestInvoiceToWallet toWallet) {
        // Logs the whole request body on entry, before any check.
        logger.info(toWallet.toString());
        WalletToWalletResponse response = new WalletToWalletResponse();
        LoginContext context = LoginContextHolder.getContext();
        // The function type decides which permission applies and which payment methods the payment
        // step accepts; Scan and CCFX are the only functions that can reach a payment call.
        APPFuncType appFuncType = APPFuncType.getEnum(toWallet.getFunc());
        // Field validation runs before permissions, so an incomplete request gets FIELDS_MISSING
        // whatever the caller's rights.
        if (!toWallet.checkData()) {
            response.setCode(ResCode.FIELDS_MISSING);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        // Default permission is Transfer and becomes ScanPay for the Scan function; this value is
        // used only for organisations that are not EWALLET merchants.
        PermissionEnum permissionEnum = PermissionEnum.Transfer;
        if (appFuncType == APPFuncType.Scan) {
            permissionEnum = PermissionEnum.ScanPay;
        }
        Organisation organisation = organisationModule.getOrg(context.getOrganisationId().intValue());

        // EWALLET merchants pass two checks per function: the user must hold the function
        // permission, and the chosen payment type must be enabled for that function; a payment
        // method not named in the chain skips the second check.
        if (organisation.getMerchantType() == MerchantType.EWALLET) {
            if (appFuncType == APPFuncType.Scan) {
                if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                    logger.error("error for " + context.getUserId());
                    response.setCode(ResCode.PERMISSION_SCAN_LIMITED);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }
                // Payment methods are compared case-insensitively with each PaymentType's flag.
                if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.MISARA, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_SCAN_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.DD, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_SCAN_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.POLIPAY, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_SCAN_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                }
            } else if (appFuncType == APPFuncType.Transfer) {
                if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                    logger.error("error for " + context.getUserId());
                    response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }
                if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.MISARA, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.DD, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.POLIPAY, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                }
            } else if (appFuncType == APPFuncType.Online) {
                if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                    logger.error("error for " + context.getUserId());
                    response.setCode(ResCode.PERMISSION_ONLINE_LIMITED);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }
                if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.MISARA, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_ONLINE_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.DD, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_ONLINE_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.POLIPAY, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_ONLINE_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                }
            } else if (appFuncType == APPFuncType.CCFX) {
                if (!eWalletPermissionModule.HasPermission(context.getUserId(), IEWalletPermissionModule.FuncType.APP_CCFX)) {
                    logger.error("error for " + context.getUserId());
                    response.setCode(ResCode.PERMISSION_CCFX_LIMITED);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }
                if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.MISARA, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_CCFX_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.DD, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_CCFX_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.POLIPAY, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_CCFX_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.WECHAT.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.WECHAT, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_CCFX_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.ALIPAY.getFlag())) {
                    if (!eWalletPermissionModule.HasPermission(PaymentType.ALIPAY, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                        logger.error("error for " + context.getUserId());
                        response.setCode(ResCode.PERMISSION_CCFX_LIMITED);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                }
            }
        } else {
            // Other merchant types use one organisation-level check with Transfer or ScanPay, and
            // a refusal is reported as PERMISSION_TRANSFER_LIMITED even for Scan.
            if (!permissionModule.hasPermissionEx(context.getOrganisationId().intValue(), permissionEnum)) {
                response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
        }

        // The invoice is looked up by the id in the request body, and its owner organisation is
        // not compared with the caller's; the caller pays as the payer side.
        Invoice invoice = invoiceMapper.findOne(toWallet.getInvoice_id());
        if (invoice == null) {
            response.setCode(ResCode.INVOICE_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        // Same rule as sharing: any status code above PENDING's is refused, here as
        // INVOICE_HAS_BEEN_PAID.
        if (invoice.getStatus() > InvoiceStatusEnum.PENDING.getCode()) {
            response.setCode(ResCode.INVOICE_HAS_BEEN_PAID);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        OrgUser orgUser = organisationModule.getOrgUserByCode(context.getUserId());
        // The payment password is checked for every method except POLIPAY, WECHAT and ALIPAY; any
        // result other than SUCCESS becomes USER_LOGIN_WPD.
        if (!toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag()) && !toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.WECHAT.getFlag()) && !toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.ALIPAY.getFlag())) {
            ResCode resCode = userDataModule.checkPaymentPassword(orgUser, toWallet.getPassword());
            if (resCode != ResCode.SUCCESS) {
                response.setCode(ResCode.USER_LOGIN_WPD);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
        }
        try {
            // Candidate payer wallets are all wallets of the caller's organisation; a null list
            // skips the payment step and the request ends with FAIL.
            List<OrgWallet> orgWalletList = organisationModule.getOrgWalletList(context.getOrganisationId());
            if (orgWalletList != null) {
                // The payee wallet is the one the invoice was issued on, and its currency picks
                // one of the two wallet-matching rules below.
                OrgWallet orgPayeeWallet = organisationModule.getWalletByCode(invoice.getWalletCode());
                // Non-CNY payee wallet: a CNY payer wallet qualifies when the payer organisation's
                // primary currency equals the payee organisation's, and any other payer wallet
                // qualifies only in the payee wallet's own currency; the first qualifying wallet
                // in list order is used.
                if (orgPayeeWallet.getCurrency().intValue() != CurrencyType.CNY.getId().intValue()) {
                    // payee wallet is not CNY: pay from a CNY wallet with the same primary currency or a wallet in the payee's currency
                    int primaryCurrency = organisationModule.getPrimaryCurrency(orgPayeeWallet.getOrganisationId());
                    for (int i = 0; i < orgWalletList.size(); i++) {
                        OrgWallet orgPayerWallet = orgWalletList.get(i);
                        int payerPrimaryCurrency;
                        // A CNY payer wallet that fails the primary-currency test is not used and
                        // the loop moves on to the next wallet.
                        if (orgPayerWallet.getCurrency().intValue() == CurrencyType.CNY.getId().intValue()) {
                            payerPrimaryCurrency = organisationModule.getPrimaryCurrency(orgPayerWallet.getOrganisationId());
                            if (primaryCurrency == payerPrimaryCurrency) {
                                logger.info("wallet into invoice " + orgPayerWallet.getAccountCode() + " " + invoice.getOrderId() + " " + invoice.getAmount());
                                // The payee organisation's admin user is passed as the receiving
                                // user of every payment call, not the invoice's creator.
                                OrgUser orgAdminUser = organisationModule.getOrgAdminByOrgId(orgPayeeWallet.getOrganisationId());
                                // Under Scan only the first payment type tested and DD are paid
                                // here; any other method ends with PAY_METHOD_NOT_EXIST.
                                if (appFuncType == APPFuncType.Scan) {
                                    if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                                        // Arguments run payer user, payer wallet, payee admin,
                                        // payee wallet, amount, then the notification URL, the
                                        // invoice's order id as reference and the Invoice
                                        // transaction type.
                                        WalletToWalletResponse walletToWalletResponse = appPaymentService.payByMisara(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice, null);
                                        // A null response skips this block and reaches the break
                                        // below, which ends the loop without trying other wallets.
                                        if (walletToWalletResponse != null) {
                                            // Only a SUCCESS code marks the invoice paid, persists
                                            // it and starts the notification; any other code is
                                            // still passed back to the client with its transaction
                                            // id.
                                            if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                                invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                                invoiceMapper.update(invoice);
                                                sendWechatNotify(walletToWalletResponse.getTransactionId());
                                            }
                                            response.setCode(walletToWalletResponse.code);
                                            response.setTransactionId(walletToWalletResponse.getTransactionId());
                                            return new ResponseEntity<>(response, HttpStatus.OK);
                                        }
                                    } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                                        // The DD call also carries the bank id from the request
                                        // and the function type, which the other direct call does
                                        // not take.
                                        WalletToWalletResponse walletToWalletResponse = appPaymentService.payByBNZCredit(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, toWallet.getBankID(), SELF_NOTIFICATION, invoice
                                                .getOrderId(), TransactionTypeEnum.Invoice, appFuncType, null);
                                        if (walletToWalletResponse != null) {
                                            if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                                invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                                invoiceMapper.update(invoice);
                                                sendWechatNotify(walletToWalletResponse.getTransactionId());
                                            }
                                            response.setCode(walletToWalletResponse.code);
                                            response.setTransactionId(walletToWalletResponse.getTransactionId());
                                            return new ResponseEntity<>(response, HttpStatus.OK);
                                        }
                                    } else {
                                        logger.error("PAY_METHOD_NOT_EXIST " + toWallet.getPaymentMethod());
                                        response.setCode(ResCode.PAY_METHOD_NOT_EXIST);
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else if (appFuncType == APPFuncType.CCFX) {
                                    if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                                        WalletToWalletResponse walletToWalletResponse = appPaymentService.payByMisara(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice, null);
                                        if (walletToWalletResponse != null) {
                                            if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                                invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                                invoiceMapper.update(invoice);
                                                sendWechatNotify(walletToWalletResponse.getTransactionId());
                                            }
                                            response.setCode(walletToWalletResponse.code);
                                            response.setTransactionId(walletToWalletResponse.getTransactionId());
                                            return new ResponseEntity<>(response, HttpStatus.OK);
                                        }
                                    } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                                        // POLIPAY takes the payee user and wallet first and the
                                        // payer second, the reverse of the other two payment
                                        // calls, so the argument order must be kept when editing.
                                        WalletToWalletResponse walletToWalletResponse = appPaymentService.payByPolipay(orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), context.getUserId(), orgPayerWallet.getAccountCode(), invoice.getAmount(), SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice);
                                        // Success for POLIPAY means a redirect URL came back; the
                                        // invoice is not marked paid here, and a missing URL falls
                                        // through to the break.
                                        if (walletToWalletResponse != null && walletToWalletResponse.getUrl() != null) {
                                            response.setUrl(walletToWalletResponse.getUrl());
                                            sendWechatNotify(walletToWalletResponse.getTransactionId());
                                            response.setTransactionId(walletToWalletResponse.getTransactionId());
                                            response.setCode(ResCode.SUCCESS);
                                            return new ResponseEntity<>(response, HttpStatus.OK);
                                        }
                                    } else {
                                        logger.error("PAY_METHOD_NOT_EXIST " + toWallet.getPaymentMethod());
                                        response.setCode(ResCode.PAY_METHOD_NOT_EXIST);
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                }
                                // Reached after a matching wallet whose function is neither Scan
                                // nor CCFX, or whose payment call gave no usable response; the
                                // loop ends and the request is answered with PAY_METHOD_NOT_EXIST.
                                break;
                            }
                        } else {
                            // A non-CNY payer wallet must be in exactly the payee wallet's
                            // currency; e.g. a GBP invoice wallet can be paid only from a GBP
                            // wallet or a qualifying CNY wallet.
                            if (orgPayerWallet.getCurrency().intValue() == orgPayeeWallet.getCurrency().intValue()) {
                                logger.info("wallet into invoice " + orgPayerWallet.getAccountCode() + " " + invoice.getOrderId() + " " + invoice.getAmount());
                                OrgUser orgAdminUser = organisationModule.getOrgAdminByOrgId(orgPayeeWallet.getOrganisationId());
                                if (appFuncType == APPFuncType.Scan) {
                                    if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                                        WalletToWalletResponse walletToWalletResponse = appPaymentService.payByMisara(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice, null);
                                        if (walletToWalletResponse != null) {
                                            if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                                invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                                invoiceMapper.update(invoice);
                                                sendWechatNotify(walletToWalletResponse.getTransactionId());
                                            }
                                            response.setCode(walletToWalletResponse.code);
                                            response.setTransactionId(walletToWalletResponse.getTransactionId());
                                            return new ResponseEntity<>(response, HttpStatus.OK);
                                        }
                                    } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                                        WalletToWalletResponse walletToWalletResponse = appPaymentService.payByBNZCredit(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, toWallet.getBankID(), SELF_NOTIFICATION, invoice
                                                .getOrderId(), TransactionTypeEnum.Invoice, appFuncType, null);
                                        if (walletToWalletResponse != null) {
                                            if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                                invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                                invoiceMapper.update(invoice);
                                                sendWechatNotify(walletToWalletResponse.getTransactionId());
                                            }
                                            response.setCode(walletToWalletResponse.code);
                                            response.setTransactionId(walletToWalletResponse.getTransactionId());
                                            return new ResponseEntity<>(response, HttpStatus.OK);
                                        }
                                    } else {
                                        logger.error("PAY_METHOD_NOT_EXIST " + toWallet.getPaymentMethod());
                                        response.setCode(ResCode.PAY_METHOD_NOT_EXIST);
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else if (appFuncType == APPFuncType.CCFX) {
                                    if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                                        WalletToWalletResponse walletToWalletResponse = appPaymentService.payByMisara(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice, null);
                                        if (walletToWalletResponse != null) {
                                            if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                                invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                                invoiceMapper.update(invoice);
                                                sendWechatNotify(walletToWalletResponse.getTransactionId());
                                            }
                                            response.setCode(walletToWalletResponse.code);
                                            response.setTransactionId(walletToWalletResponse.getTransactionId());
                                            return new ResponseEntity<>(response, HttpStatus.OK);
                                        }
                                    } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                                        WalletToWalletResponse walletToWalletResponse = appPaymentService.payByPolipay(orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), context.getUserId(), orgPayerWallet.getAccountCode(), invoice.getAmount(), SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice);
                                        if (walletToWalletResponse != null && walletToWalletResponse.getUrl() != null) {
                                            response.setUrl(walletToWalletResponse.getUrl());
                                            sendWechatNotify(walletToWalletResponse.getTransactionId());
                                            response.setTransactionId(walletToWalletResponse.getTransactionId());
                                            response.setCode(ResCode.SUCCESS);
                                            return new ResponseEntity<>(response, HttpStatus.OK);
                                        }
                                    } else {
                                        logger.error("PAY_METHOD_NOT_EXIST " + toWallet.getPaymentMethod());
                                        response.setCode(ResCode.PAY_METHOD_NOT_EXIST);
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Every path that leaves this loop without returning, whether by break or by
                    // finding no match, ends here with PAY_METHOD_NOT_EXIST.
                    response.setCode(ResCode.PAY_METHOD_NOT_EXIST);
                    logger.error("did't found the wallet for XX " + orgWalletList);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                } else {
                    // payee wallet is CNY: pay from a CNY wallet with the same primary currency or a wallet in the payee's primary currency
                    int primaryCurrency = organisationModule.getPrimaryCurrency(orgPayeeWallet.getOrganisationId());
                    // The raw Iterator needs the cast below to read each element as an OrgWallet.
                    Iterator iterator = orgWalletList.iterator();

                    while (iterator.hasNext()) {
                        OrgWallet orgPayerWallet = (OrgWallet) iterator.next();
                        int payerPrimaryCurrency;
                        if (orgPayerWallet.getCurrency().intValue() == CurrencyType.CNY.getId().intValue()) {
                            payerPrimaryCurrency = organisationModule.getPrimaryCurrency(orgPayerWallet.getOrganisationId());
                            logger.info("payer cny wallet " + orgPayerWallet.getAccountCode() + " Payee PrimaryCurrency " + primaryCurrency + " payerPrimaryCurrency " + payerPrimaryCurrency);
                            // A mismatched CNY wallet is logged and skipped so a later wallet in
                            // the list can still match.
                            if (primaryCurrency != payerPrimaryCurrency) {
                                logger.error("not the same primary currency ");
                                continue;
                            }
                            logger.info("wallet into invoice " + orgPayerWallet.getAccountCode() + " " + invoice.getOrderId() + " " + invoice.getAmount());
                            OrgUser orgAdminUser = organisationModule.getOrgAdminByOrgId(orgPayeeWallet.getOrganisationId());
                            // In this branch Scan has no fallback for other methods, so they reach
                            // the break and the request ends with FAIL.
                            if (appFuncType == APPFuncType.Scan) {
                                if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                                    WalletToWalletResponse walletToWalletResponse = appPaymentService.payByMisara(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice, null);
                                    if (walletToWalletResponse != null) {
                                        if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                            invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                            invoiceMapper.update(invoice);
                                            sendWechatNotify(walletToWalletResponse.getTransactionId());
                                        }
                                        response.setCode(walletToWalletResponse.code);
                                        response.setTransactionId(walletToWalletResponse.getTransactionId());
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                                    WalletToWalletResponse walletToWalletResponse = appPaymentService.payByBNZCredit(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, toWallet.getBankID(), SELF_NOTIFICATION, invoice
                                            .getOrderId(), TransactionTypeEnum.Invoice, appFuncType, null);
                                    if (walletToWalletResponse != null) {
                                        if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                            invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                            invoiceMapper.update(invoice);
                                            sendWechatNotify(walletToWalletResponse.getTransactionId());
                                        }
                                        response.setCode(walletToWalletResponse.code);
                                        response.setTransactionId(walletToWalletResponse.getTransactionId());
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                }
                            } else if (appFuncType == APPFuncType.CCFX) {
                                if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                                    WalletToWalletResponse walletToWalletResponse = appPaymentService.payByMisara(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice, null);
                                    if (walletToWalletResponse != null) {
                                        if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                            invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                            invoiceMapper.update(invoice);
                                            sendWechatNotify(walletToWalletResponse.getTransactionId());
                                        }
                                        response.setCode(walletToWalletResponse.code);
                                        response.setTransactionId(walletToWalletResponse.getTransactionId());
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                                    // Same reversed argument order as the other POLIPAY calls:
                                    // payee user and wallet before payer user and wallet.
                                    WalletToWalletResponse walletToWalletResponse = appPaymentService.payByPolipay(orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), context.getUserId(), orgPayerWallet.getAccountCode(), invoice.getAmount(), SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice);
                                    if (walletToWalletResponse != null && walletToWalletResponse.getUrl() != null) {
                                        response.setUrl(walletToWalletResponse.getUrl());
                                        sendWechatNotify(walletToWalletResponse.getTransactionId());
                                        // Here the response code is passed through as returned and
                                        // only the URL is copied, without a transaction id.
                                        response.setCode(walletToWalletResponse.code);
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else {
                                    logger.error("PAY_METHOD_NOT_EXIST " + toWallet.getPaymentMethod());
                                    response.setCode(ResCode.PAY_METHOD_NOT_EXIST);
                                    return new ResponseEntity<>(response, HttpStatus.OK);
                                }
                            }
                            break;
                        } else if (orgPayerWallet.getCurrency() == primaryCurrency) {
                            logger.info("wallet into invoice " + orgPayerWallet.getAccountCode() + " " + invoice.getOrderId() + " " + invoice.getAmount());
                            OrgUser orgAdminUser = organisationModule.getOrgAdminByOrgId(orgPayeeWallet.getOrganisationId());
                            if (appFuncType == APPFuncType.Scan) {
                                if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                                    WalletToWalletResponse walletToWalletResponse = appPaymentService.payByMisara(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice, null);
                                    if (walletToWalletResponse != null) {
                                        if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                            invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                            invoiceMapper.update(invoice);
                                            sendWechatNotify(walletToWalletResponse.getTransactionId());
                                        }
                                        response.setCode(walletToWalletResponse.code);
                                        response.setTransactionId(walletToWalletResponse.getTransactionId());
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                                    WalletToWalletResponse walletToWalletResponse = appPaymentService.payByBNZCredit(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, toWallet.getBankID(), SELF_NOTIFICATION, invoice
                                            .getOrderId(), TransactionTypeEnum.Invoice, appFuncType, null);
                                    if (walletToWalletResponse != null) {
                                        if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                            invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                            invoiceMapper.update(invoice);
                                            sendWechatNotify(walletToWalletResponse.getTransactionId());
                                        }
                                        response.setCode(walletToWalletResponse.code);
                                        response.setTransactionId(walletToWalletResponse.getTransactionId());
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else {
                                    logger.error("PAY_METHOD_NOT_EXIST " + toWallet.getPaymentMethod());
                                    response.setCode(ResCode.PAY_METHOD_NOT_EXIST);
                                    return new ResponseEntity<>(response, HttpStatus.OK);
                                }
                            } else if (appFuncType == APPFuncType.CCFX) {

                                if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                                    WalletToWalletResponse walletToWalletResponse = appPaymentService.payByMisara(context.getUserId(), orgPayerWallet.getAccountCode(), orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), invoice.getAmount(), null, SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice, null);
                                    if (walletToWalletResponse != null) {
                                        if (walletToWalletResponse.code == ResCode.SUCCESS.getCode().intValue()) {
                                            invoice.setStatus(InvoiceStatusEnum.SUCCESS.getCode());
                                            invoiceMapper.update(invoice);
                                            sendWechatNotify(walletToWalletResponse.getTransactionId());
                                        }
                                        response.setCode(walletToWalletResponse.code);
                                        response.setTransactionId(walletToWalletResponse.getTransactionId());
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else if (toWallet.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                                    WalletToWalletResponse walletToWalletResponse = appPaymentService.payByPolipay(orgAdminUser.getCode(), orgPayeeWallet.getAccountCode(), context.getUserId(), orgPayerWallet.getAccountCode(), invoice.getAmount(), SELF_NOTIFICATION, invoice.getOrderId(), TransactionTypeEnum.Invoice);
                                    if (walletToWalletResponse != null && walletToWalletResponse.getUrl() != null) {
                                        response.setUrl(walletToWalletResponse.getUrl());
                                        sendWechatNotify(walletToWalletResponse.getTransactionId());
                                        // This branch reports SUCCESS with the redirect URL only,
                                        // without a transaction id.
                                        response.setCode(ResCode.SUCCESS);
                                        return new ResponseEntity<>(response, HttpStatus.OK);
                                    }
                                } else {
                                    logger.error("PAY_METHOD_NOT_EXIST " + toWallet.getPaymentMethod());
                                    response.setCode(ResCode.PAY_METHOD_NOT_EXIST);
                                    return new ResponseEntity<>(response, HttpStatus.OK);
                                }
                            }
                            // As in the CNY-payer case, a matched wallet ends the search even when
                            // no payment was made, and control goes on to the final FAIL.
                            break;
                        } else {
                            // A non-CNY wallet in another currency is only logged; the loop
                            // carries on with the next wallet.
                            logger.error("not the same primary currency ");
                        }
                    }
                    // Only logged; the CNY-payee branch does not return here, so control continues
                    // to the final FAIL code.
                    logger.error("did't found the wallet for XX " + orgWalletList);
                }
            }
        } catch (Exception ex) {
            // Exceptions from wallet lookup or the payment calls are logged and answered with
            // UNKNOW; exceptions thrown before this try block are not caught here.
            logger.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        // Reached when the wallet list is null or the CNY-payee search ends without returning; the
        // generic FAIL code is sent.
        response.setCode(ResCode.FAIL);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Sends the invoice e-mail to the invoice's contact address and does nothing when that address
     * is blank; callers treat both outcomes as success.
     */
    private void sendInvoiceRequest(Invoice invoice) {
        String emailAddress = invoice.getContactEmail();
        if (StringUtils.isNotBlank(emailAddress)) {
            // These keys are the values handed to the template: sender name, wallet name,
            // formatted amount and the invoice link built the same way as the shared link.
            Map<String, Object> dataModel = new HashMap<>();
            dataModel.put("user_name", invoice.getUserName());
            dataModel.put("wallet_name", invoice.getWalletName());
            dataModel.put("amount_currency", genAmountCurrencyString(invoice.getAmount(), invoice.getCurrency()));
            dataModel.put("invoice_url", invoiceFrontEndUrl + invoice.getOrderId());
            // Arguments are recipient, sender "personal <from>", a fixed subject, the template
            // file and the data model; the null argument is left empty here.
            mailService.send(emailAddress, emailPersonal + " <" + emailFrom + ">", "Here's your invoice", "sending-invoice.ftl", null,
                    dataModel);
        }
    }

    /**
     * Formats an amount for the e-mail as symbol, amount with two decimals, a space and the
     * currency code. The code comes from ConfigService by id, and the symbol defaults to "$" for
     * any code other than CNY, GBP or EUR.
     */
    private String genAmountCurrencyString(BigDecimal amount, Integer currency) {
        String currencySymbol = "$";
        String currencyStr = configService.getCurrencyById(currency);
        // The code is compared upper-cased, so "cny" and "CNY" both map to ¥.
        if (currencyStr.toUpperCase().equals("CNY")) {
            currencySymbol = "¥";
        } else if (currencyStr.toUpperCase().equals("GBP")) {
            currencySymbol = "£";
        } else if (currencyStr.toUpperCase().equals("EUR")) {
            currencySymbol = "€";
        }
        // setScale(2) without a rounding mode pads shorter amounts, e.g. 12.5 in GBP gives "£12.50
        // GBP", but throws ArithmeticException for amounts needing more than two decimals, such as
        // 12.345.
        return currencySymbol + amount.setScale(2) + " " + currencyStr;
    }

    /**
     * Starts the asynchronous notification for a finished transaction; a blank id or an id with no
     * stored order is silently skipped.
     */
    private void sendWechatNotify(String txnId){
        if (StringUtils.isNotBlank(txnId)) {
            // The transaction is looked up by the id the payment service returned, so the notifier
            // receives the stored order, not the payment response.
            TransactionOrder txn = transactionOrderModule.getOrderByOrderID(txnId);
            if (txn != null) {
                asyncService.notifyWechat(txn);
            }
        }

    }
}
