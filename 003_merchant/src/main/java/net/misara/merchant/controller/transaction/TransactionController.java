/*
 * Serves the organisation-scoped transaction endpoints under /org: the detail of one transaction
 * with its related orders, a redeem action on a pre-coupon goods order, a paged list and a CSV
 * download. Each endpoint reads the caller from LoginContextHolder. List and download share
 * queryTransactionOrders, which writes the caller's organisation and user into the query
 * condition, counts matches when no total was supplied, and then picks an admin or per-user query,
 * with or without coupon filtering. Each order becomes a view object; amounts are negated when the
 * caller's organisation is on the paying side. Refund state comes from getOrderRefundFlag, which
 * combines permission, wallet state, status, payment method, type and order age.
 */
package net.misara.merchant.controller.transaction;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.Pair;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionCode;
import net.misara.common.domain.RefundTagEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionDownloadVO;
import net.misara.common.domain.TransactionQueryCondition;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.domain.WalletStatusEnum;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.WithdrawMoneyOrder;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.TransactionUtils;
import net.misara.common.util.UTCTime;
import net.misara.common.util.csv.CSVSerializer;
import net.misara.merchant.common.domain.TransactionOrderVOForDetail;
import net.misara.merchant.common.domain.TransactionOrderVOForList;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.transaction.responsebody.TransDetailResponseBody;
import net.misara.merchant.controller.transaction.responsebody.TransListResponseBody;
import net.misara.merchant.model.Customer;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.CustomerMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.repository.WithdrawMoneyOrderMapper;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.LocalCacheService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/org")
public class TransactionController {

    private static final Logger         log = LoggerFactory.getLogger(TransactionController.class);

    /**
     * Number of days after an order's create date at which a refundable order is reported as
     * EXPIRED by getOrderRefundFlag; Spring injects it from the refund.expired.days property.
     */
    @Value("${refund.expired.days}")
    Integer                             expiredDays;

    @Autowired
    private IPermissionModule           permissionModule;

    @Autowired
    private ITransactionOrderModule     transactionOrderModule;

    @Autowired
    private TransactionOrderMapper      transactionOrderMapper;

    @Autowired
    private IOrganisationModule         organisationModule;

    @Autowired
    private WithdrawMoneyOrderMapper    withdrawMoneyOrderMapper;

    /**
     * Supplies the wallet and user display names for download rows, looked up by account code and
     * user id.
     */
    @Autowired
    private LocalCacheService           localCacheService;

    @Autowired
    private InvoiceMapper               invoiceMapper;

    @Autowired
    private CustomerMapper              customerMapper;

    @Autowired
    private VirtualGoodsOrderMapper     virtualGoodsOrderMapper;

    /**
     * Detail endpoint; the {id} path segment is the order id passed to the organisation-scoped
     * lookup.
     */
    @RequestMapping(value = "/transactions/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> getTransactionDetail(@PathVariable("id") String orderId) throws ParseException {
        LoginContext loginContext = LoginContextHolder.getContext();

        TransDetailResponseBody resp = new TransDetailResponseBody();

        // The permission check runs before any lookup, so a caller without TRANSACTION_VIEW gets
        // 403 with FAIL_NO_PERMISSION and no order data.
        if (!permissionModule.hasPermission(loginContext.getUserId(), PermissionCode.TRANSACTION_VIEW)) {
            resp.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<>(resp, HttpStatus.FORBIDDEN);
        }

        TransactionOrderVOForDetail order = new TransactionOrderVOForDetail();

        // The lookup is given the caller's organisation id and a null second argument. A null
        // result sets ORDER_REFUSE but does not return early: the empty view object and an empty
        // related-order list are still sent with status 200.
        TransactionOrder transactionOrder = this.transactionOrderModule.getOrderById(loginContext.getOrganisationId(),
            null, orderId);

        if (transactionOrder == null) {
            resp.setCode(ResCode.ORDER_REFUSE);
        } else {
            // Copies the properties shared by the entity and the view object; the setters below
            // run afterwards and overwrite some of them, so their order matters.
            BeanUtils.copyProperties(transactionOrder, order);
            OrgUser orgUser = this.organisationModule.getOrgUserByCode(transactionOrder.getUserId());
            if (orgUser != null) {
                order.setUserName(orgUser.getName());
            }

            OrgWallet orgWallet = this.organisationModule.getUserWallet(transactionOrder.getAccountCode());
            if (orgWallet != null) {
                order.setWalletName(orgWallet.getAccountName());
            }

            // Sets the default reference from the type enum. The Invoice and Withdrawals branches
            // below run later and replace it, so they take precedence. The equalsIgnoreCase calls
            // on getType() expect a non-null type.
            TransactionTypeEnum detailType = TransactionTypeEnum.fromDesc(transactionOrder.getType());
            if (detailType != null) {
                order.setReference(detailType.getReferenceFromTC(transactionOrder));
            }

            if(transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.Invoice.getDesc())) {
                Invoice invoice = invoiceMapper.findOne(transactionOrder.getCustomerOrderId());
                if (invoice != null) {
                    order.setReference(invoice.getReference());
                }
            }

            // For a withdrawal, the first matching withdraw-money order supplies the bank account
            // and reference, and the amount is shown negative, e.g. 250.00 becomes -250.00. With
            // no matching withdraw order, all three fields keep their copied values.
            if (TransactionTypeEnum.Withdrawals.getDesc().equalsIgnoreCase(transactionOrder.getType())) {
                List<WithdrawMoneyOrder> withdrawMoneyOrderList = withdrawMoneyOrderMapper.selectByOrder(null, null, transactionOrder.getOrderId());
                if (CollectionUtils.isNotEmpty(withdrawMoneyOrderList)) {
                    order.setBankAccount(withdrawMoneyOrderList.get(0).getAccountNumber());
                    order.setReference(withdrawMoneyOrderList.get(0).getReference());
                    order.setAmount(order.getAmount().negate()); // set as negative
                }
            }

            // Refund amount stays zero when the payment method is blank or is the
            // PaymentType.UNIONPAY flag. Otherwise it is the left amount, switched to the CNY left
            // amount when the pay currency maps to CNY. When the pay currency is null, the
            // wallet's currency decides instead. Example: pay currency null, wallet currency CNY,
            // leftAmountCNY 70.00 gives 70.00.
            BigDecimal refundAmount = BigDecimal.ZERO;
            if (StringUtils.isNotBlank(transactionOrder.getPaymentMethod())
                && !transactionOrder.getPaymentMethod().equalsIgnoreCase(PaymentType.UNIONPAY.getFlag())) {
                refundAmount = transactionOrder.getLeftAmount();
                if(transactionOrder.getPayCurrency() != null) {
                    if(CurrencyType.getEnum(transactionOrder.getPayCurrency()).equals(CurrencyType.CNY)) {
                        refundAmount = transactionOrder.getLeftAmountCNY();
                    }
                } else if (orgWallet != null && CurrencyType.getEnum(orgWallet.getCurrency()).equals(CurrencyType.CNY)) {
                    refundAmount = transactionOrder.getLeftAmountCNY();
                }
            }
            order.setRefundAmount(refundAmount);

            // When the order belongs to another organisation than the caller, the amounts and pay
            // amounts are flipped in sign; the CNY variants are flipped only if present. Refund is
            // then forced to zero and NOTSUPPORT, and the own-organisation branch below does not
            // change it.
            if (transactionOrder.getOrganisationId() != loginContext.getOrganisationId()) {
                order.setAmount(order.getAmount().negate());
                if (order.getAmountCNY() != null) {
                    order.setAmountCNY(order.getAmountCNY().negate());
                }
                order.setPayAmount(order.getPayAmount().negate());
                if (order.getPayAmountCNY() != null) {
                    order.setPayAmountCNY(order.getPayAmountCNY().negate());
                }
                order.setRefundAmount(BigDecimal.ZERO);
                order.setRefundFlag(RefundTagEnum.NOTSUPPORT.getId());
            }

            // Create and modify dates are strings in yyyy-MM-dd HH:mm:ss; UTCTime turns them into
            // epoch milliseconds for the client.
            order.setCreateTime(UTCTime.getUTCMillis(order.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
            order.setModifyTime(UTCTime.getUTCMillis(order.getModifyDate(), "yyyy-MM-dd HH:mm:ss"));
            
            // The wallet counts as enabled only when it was found and its disabled field equals
            // the ENABLED code.
            boolean walletEnable = orgWallet != null && orgWallet.getDisabled().equals(WalletStatusEnum.ENABLED.getCode()); 
            if (transactionOrder.getOrganisationId() == loginContext.getOrganisationId()) {
                order.setRefundFlag(getOrderRefundFlag(transactionOrder, walletEnable, loginContext.getUserId()));
            }
            // Adds pre-coupon id and used state when a virtual goods order is linked to this
            // transaction id.
            fillPreCouponInfo(order);

            if (transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.DDVerify.getDesc())) {
            }

            resp.setCode(ResCode.SUCCESS);
        }
        // Set on both paths, so a missing order still yields an (empty) order object in the
        // response.
        resp.setOrder(order);
        // Collects ids linking this order to others. It starts from the order's id and nonce,
        // dropping blanks, and fetches the orders selectByNonceList returns for them, taking each
        // one's id and nonce. It then appends the id and nonce of any order found by using those
        // same two values as order ids. Blanks and duplicates are removed at the end. With a null
        // order, both Option chains are empty and the list is empty.
        final io.vavr.collection.List<String> nonceList;
        nonceList = Option.of(transactionOrder)
            .map(it -> io.vavr.collection.List.of(it.getOrderId(), it.getNonce()).filter(StringUtils::isNotBlank))
            .map(it -> io.vavr.collection.List.ofAll(transactionOrderMapper.selectByNonceList(it.toJavaList())).filter(Objects::nonNull)
                .flatMap(transactionOrder1 -> io.vavr.collection.List.of(transactionOrder1.getOrderId(), transactionOrder1.getNonce())))
            .getOrElse(io.vavr.collection.List.empty())
            .appendAll(Option.of(transactionOrder)
                .map(it -> io.vavr.collection.List.of(it.getOrderId(), it.getNonce()).filter(StringUtils::isNotBlank))
                .getOrElse(io.vavr.collection.List.empty())
                .map(transactionOrderMapper::selectOrderByOrderId)
                .filter(Objects::nonNull)
                .flatMap(it -> io.vavr.collection.List.of(it.getNonce(), it.getOrderId())))
            .filter(StringUtils::isNotBlank)
            .distinct();
        // Logs the count and contents of the collected id and nonce values.
        log.info("nonce list: " + nonceList.toJavaList().size() + ": " + nonceList.toJavaList().toString());
        // Related orders are fetched again with the widened list, both through selectByNonceList
        // and by treating each value as an order id. Only successful ones are kept, one per order
        // id, sorted by the create-date string; that sort is chronological because the format is
        // yyyy-MM-dd HH:mm:ss. Amount is rounded to two places half up, e.g. 12.345 gives "12.35".
        // Rate is payAmountCNY divided by payAmount to six places, e.g. 70 / 10 gives "7.000000",
        // or "" when there is no CNY pay amount.
        resp.setRelatedOrders(io.vavr.collection.List
            .ofAll(transactionOrderMapper.selectByNonceList(nonceList.toJavaList())
            )
            .appendAll(nonceList
                .map(transactionOrderMapper::selectOrderByOrderId))
            .filter(Objects::nonNull)
            .filter(it -> it.getStatus().equals(TransactionStatus.success))
            .distinctBy(TransactionOrder::getOrderId)
            .sortBy(TransactionOrder::getCreateDate)
            .map(it ->HashMap.of("orderId",it.getOrderId(),
                "amount",it.getAmount().setScale(2,RoundingMode.HALF_UP).toString(),
                "currency",it.getCurrency(),
                "status",it.getStatus(),
                "rate",Option.of(it.getPayAmountCNY())
                    .map(i -> i.divide(it.getPayAmount(), 6, RoundingMode.HALF_UP))
                    .map(BigDecimal::toString)
                    .getOrElse(""),
                "createOn",it.getCreateDate(),
                "type",it.getType(),
                "reference",it.getCustomerOrderId(),
                "paymentMethod",it.getPaymentMethod()
            ).toJavaMap()
            ).toJavaList());

        return new ResponseEntity<>(resp, HttpStatus.OK);
    }

    /**
     * Marks the virtual goods order for the path id as USED; responds with status 200 in every
     * outcome and reports the result through the body code.
     */
    @RequestMapping(value = "/transactions/redeem/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> redeem(@PathVariable("id") String id) {
        ResponseBody resp = new ResponseBody();
        LoginContext loginContext = LoginContextHolder.getContext();
        TransactionOrder transactionOrder = transactionOrderMapper.selectOrderByOrderId(id);
        // Refuses only when a transaction order with this id exists and belongs to another
        // organisation than the caller.
        if (transactionOrder != null && transactionOrder.getOrganisationId() != loginContext.getOrganisationId()) {
            resp.setCode(ResCode.ORDER_REFUSE);
            return new ResponseEntity<>(resp, HttpStatus.OK);
        }
        // Success requires the update to report exactly one changed row; zero (no matching record)
        // or more than one gives FAIL.
        int count = virtualGoodsOrderMapper.updateStatus(id, VirtualGoodsOrderStatus.USED.getCode());
        if (count == 1) {
            resp.setCode(ResCode.SUCCESS);
        } else {
            resp.setCode(ResCode.FAIL);
        }

        return new ResponseEntity<>(resp, HttpStatus.OK);
    }

    /**
     * Spring binds the request parameters into the query condition, including paging and any
     * previously returned total count.
     */
    @RequestMapping(value = "/transactions", method = RequestMethod.GET)
    public ResponseEntity<?> getTransactionList(TransactionQueryCondition queryCondition) {

        LoginContext loginContext = LoginContextHolder.getContext();

        log.info(loginContext.getUserId() + " fetch transaction list condition: " + queryCondition.toString());

        TransListResponseBody resp = new TransListResponseBody();
        // Starts as SUCCESS; the failure branches below overwrite it.
        resp.setCode(ResCode.SUCCESS);

        if (!permissionModule.hasPermission(loginContext.getUserId(), PermissionCode.TRANSACTION_VIEW)) {
            resp.setCode(ResCode.FAIL_NO_PERMISSION);
            return new ResponseEntity<>(resp, HttpStatus.FORBIDDEN);
        }

        // A null list means the organisation has no admin and is reported as FAIL with 200. An
        // empty list is a normal, empty page.
        List<TransactionOrder> transactionOrderList = queryTransactionOrders(queryCondition, false, loginContext);
        if (transactionOrderList == null) {
            resp.setCode(ResCode.FAIL);
            return new ResponseEntity<>(resp, HttpStatus.OK);
        }

        List<TransactionOrderVOForList> transactionOrderVOs = new ArrayList<>();

        for (TransactionOrder transactionOrder : transactionOrderList) {

            TransactionOrderVOForList item = createTransactionOrderVOForList(transactionOrder, loginContext.getUserId());

            // When the caller's organisation is the payer, the row shows money going out: amount
            // and CNY amount are negated, e.g. 50.00 becomes -50.00, and refund is disabled. Pay
            // amount is left as built.
            if (transactionOrder.getPayOrgId() != null
                && transactionOrder.getPayOrgId().equals(loginContext.getOrganisationId())) {
                item.setAmount(item.getAmount().negate());
                if (item.getAmountCNY() != null) {
                    item.setAmountCNY(item.getAmountCNY().negate());
                }
                item.setRefundAmount(BigDecimal.ZERO);
                item.setRefundFlag(RefundTagEnum.NOTSUPPORT.getId());
            }

            // For the DD payment method with a bank account, dashes are removed and the first two
            // digits choose the bank name, e.g. "12-3456-0000000-00" gives prefix "12". The
            // stripped account needs at least two characters for substring to succeed.
            if (transactionOrder.getPaymentMethod() != null
                && transactionOrder.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())
                && transactionOrder.getBankAccount() != null) {
                String bankAccount = transactionOrder.getBankAccount().replace("-", "");
                String prefix = bankAccount.substring(0, 2);
                item.setBankName(this.getBankName(prefix));
                item.setBankNumber(bankAccount);
            }

            // For transfers, payer and payee organisations and their admin users are looked up. An
            // avatar is filled in only for a side whose merchant type is EWALLET, read from the
            // customer record of that organisation's admin user; these lookups are expected to
            // return non-null.
            if (transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.Transfer.getDesc())) {
                Organisation organisationPayer = organisationModule.getOrg(transactionOrder.getPayOrgId());
                Organisation organisationPayee = organisationModule.getOrg(transactionOrder.getOrganisationId());

                OrgUser orgPayerUser = organisationModule.getOrgAdminByOrgId(transactionOrder.getPayOrgId());
                OrgUser orgPayeeUser = organisationModule.getOrgAdminByOrgId(transactionOrder.getOrganisationId());

                if (organisationPayer.getMerchantType() == MerchantType.EWALLET) {
                    Customer customerPayer = customerMapper.getCustomerByUserId(orgPayerUser.getCode());
                    item.setPayerAvatarUrl(customerPayer.getAvatarUrl());
                }

                if (organisationPayee.getMerchantType() == MerchantType.EWALLET) {
                    Customer customerPayee = customerMapper.getCustomerByUserId(orgPayeeUser.getCode());
                    item.setPayeeAvatarUrl(customerPayee.getAvatarUrl());
                }
            }
            fillPreCouponInfo(item);
            transactionOrderVOs.add(item);
        }

        // Page size is the number of rows actually returned, not the size requested. The total
        // number comes from the condition that queryTransactionOrders filled in.
        PageResult<TransactionOrderVOForList> pageResult = new PageResult<>();
        pageResult.setResult(transactionOrderVOs);
        pageResult.setPageSize(transactionOrderVOs.size());
        pageResult.setCurrentPageNo(queryCondition.getPageNo());
        pageResult.setTotalNum(queryCondition.getTotalNum());
        // The totals map from counting is wrapped as a vavr HashMap, its "all" entry is removed,
        // and each remaining value is cast to a vavr HashMap of strings and converted to a Java
        // map. A value of another type would fail the cast.
        pageResult.setExtraInfo(
            HashMap.ofAll(queryCondition.getTotalAmount()).remove("all")
                .mapValues(it -> ((HashMap<String, String>) it).toJavaMap())
                .toJavaMap()
        );

        resp.setPage(pageResult);

        return new ResponseEntity<>(resp, HttpStatus.OK);
    }

    /**
     * Download endpoint; it takes the same query parameters as the list and returns the matching
     * rows as a CSV attachment.
     */
    @RequestMapping(value = "/transactions/download", method = RequestMethod.GET)
    public ResponseEntity<byte[]> download(TransactionQueryCondition queryCondition) {
        LoginContext loginContext = LoginContextHolder.getContext();

        if (!permissionModule.hasPermission(loginContext.getUserId(), PermissionCode.TRANSACTION_VIEW)) {
            // A caller without permission gets an empty byte body with 403.
            return new ResponseEntity<>(new byte[0], HttpStatus.FORBIDDEN);
        }

        List<TransactionDownloadVO> transactionDownloadVOList = new ArrayList<>();

        List<TransactionOrder> transactionOrderList = queryTransactionOrders(queryCondition, true, loginContext);
        if (transactionOrderList == null) {
            // A null list, meaning no admin for the organisation, becomes an empty body with 500.
            return new ResponseEntity<>(new byte[0], HttpStatus.INTERNAL_SERVER_ERROR);
        }

        for (TransactionOrder transactionOrder : transactionOrderList) {

            TransactionDownloadVO transactionDownloadVO = new TransactionDownloadVO();
            // The transaction id is written with a leading '#'.
            transactionDownloadVO.setMisara_transaction_id("#" + transactionOrder.getOrderId());

            // convertTimeForDownload returns "yyyy-MM-dd HH:mm" in the currency's time zone, or
            // null on failure. The single space splits it into the date and the time columns; on
            // null both columns stay unset.
            String createDate = this.convertTimeForDownload(transactionOrder.getCreateDate(),
                transactionOrder.getCurrency());
            if (StringUtils.isNotBlank(createDate)) {
                transactionDownloadVO.setCreate_date(createDate.split(" ")[0]);
                transactionDownloadVO.setCreate_time(createDate.split(" ")[1]);
            }

            String modifyDate = this.convertTimeForDownload(transactionOrder.getModifyDate(),
                transactionOrder.getCurrency());
            if (StringUtils.isNotBlank(modifyDate)) {
                transactionDownloadVO.setUpdate_date(modifyDate.split(" ")[0]);
                transactionDownloadVO.setUpdate_time(modifyDate.split(" ")[1]);
            }

            transactionDownloadVO.setType(transactionOrder.getType());

            transactionDownloadVO
                .setPay_method(StringUtils.isBlank(transactionOrder.getPaymentMethod()) ? ""
                    : transactionOrder.getPaymentMethod());
            // The status is written by its enum constant name.
            TransactionStatus status = transactionOrder.getStatus();
            transactionDownloadVO.setStatus(status.name());

            // For types flagged by isDownloadShowCustomerOrderId, order id and product name are
            // CSV-quoted: inner quotes are doubled and the whole is wrapped, e.g. ab"c becomes
            // "ab""c". A null value becomes "". Other types get empty strings.
            if (TransactionTypeEnum.isDownloadShowCustomerOrderId(transactionOrder.getType())) {
                String orderID = Option.of(transactionOrder.getCustomerOrderId()).map(it -> it.replaceAll("\"", "\"\""))
                    .getOrElse("");
                String productName = Option.of(transactionOrder.getProductName())
                    .map(it -> it.replaceAll("\"", "\"\""))
                    .getOrElse("");
                transactionDownloadVO.setOrder_id("\"" + orderID + "\"");
                transactionDownloadVO.setProduct_name("\"" + productName + "\"");
            } else {
                transactionDownloadVO.setOrder_id("");
                transactionDownloadVO.setProduct_name("");
            }

            // The reference comes from the type enum, is prefixed with '#' for Rebate and
            // TransactionFee types, and is then CSV-quoted the same way as above.
            String reference = "";
            TransactionTypeEnum transactionType = TransactionTypeEnum.fromDesc(transactionOrder.getType());
            if (transactionType != null) {
                reference = transactionType.getReferenceFromTC(transactionOrder);
            }
            if (transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.Rebate.getDesc())
                || transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.TransactionFee.getDesc())) {
                reference = "#" + reference;
            }
            transactionDownloadVO.setReference("\"" + StringUtils.replace(reference, "\"", "\"\"") + "\"");

            // For invoices, the invoice's own reference replaces the enum-derived one when an
            // invoice matches the customer order id.
            if(transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.Invoice.getDesc())) {
                Invoice invoice = invoiceMapper.findOne(transactionOrder.getCustomerOrderId());
                if (invoice != null) {
                    transactionDownloadVO.setReference("\"" + StringUtils.replace(invoice.getReference(), "\"", "\"\"") + "\"");
                }
            }

            // Amount rounded half up to two places; the withdrawal branch below may overwrite it
            // with the negated value.
            transactionDownloadVO.setAmount(transactionOrder.getAmount().setScale(2, RoundingMode.HALF_UP));

            // Withdrawals take the reference from the first withdraw-money order, with blank
            // turned into "", and show the rounded amount negated, e.g. 100.005 gives -100.01.
            if (TransactionTypeEnum.Withdrawals.getDesc().equalsIgnoreCase(transactionOrder.getType())) {
                List<WithdrawMoneyOrder> withdrawMoneyOrderList = withdrawMoneyOrderMapper.selectByOrder(null, null, transactionOrder.getOrderId());
                if (CollectionUtils.isNotEmpty(withdrawMoneyOrderList)) {
                    String str = StringUtils.isBlank(withdrawMoneyOrderList.get(0).getReference()) ? ""
                        : withdrawMoneyOrderList.get(0).getReference();
                    transactionDownloadVO.setReference("\"" + StringUtils.replace(str, "\"", "\"\"") + "\"");
                    transactionDownloadVO.setAmount(transactionOrder.getAmount().setScale(2, RoundingMode.HALF_UP).negate());
                }
            }

            transactionDownloadVO.setCurrency(transactionOrder.getCurrency());

            // The CNY column is filled only for types flagged by isDownloadShowAmountCny that have
            // a CNY pay amount, and is empty otherwise. Example of the two roundings: 12.349 gives
            // 12.34 when rounded down and 12.35 when rounded half up.
            if (TransactionTypeEnum.isDownloadShowAmountCny(transactionOrder.getType())
                && transactionOrder.getPayAmountCNY() != null) {

                // WECHAT amounts are rounded down, others half up
                if (PaymentType.WECHAT.equals(PaymentType.getEnum(transactionOrder.getPaymentMethod()))) {
                    transactionDownloadVO.setAmount_cny(transactionOrder.getPayAmountCNY().setScale(2,
                        BigDecimal.ROUND_DOWN).toString());
                } else {
                    transactionDownloadVO.setAmount_cny(
                        transactionOrder.getPayAmountCNY().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                }
            } else {
                transactionDownloadVO.setAmount_cny("");
            }

            // Display names come from the local cache; the raw wallet code and user id are written
            // alongside them.
            transactionDownloadVO.setWallet_name(localCacheService.getAccountNameByCode(transactionOrder.getAccountCode()));
            transactionDownloadVO.setUser_id(transactionOrder.getUserId());
            transactionDownloadVO.setWallet_id(transactionOrder.getAccountCode());
            transactionDownloadVO.setRate(transactionOrder.getRate());
            transactionDownloadVO.setUser_name(localCacheService.getUserNameById(transactionOrder.getUserId()));

            transactionDownloadVOList.add(transactionDownloadVO);
        }

        // Sent as a binary attachment named transactions.csv, so the browser saves it instead of
        // rendering it.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"transactions.csv\"");

        // serialize the transactions
        byte[] fileContent = new byte[0];
        // If serialization throws, the error message is logged and an empty body is still returned
        // with status 200.
        try {
            fileContent = CSVSerializer.serialize(transactionDownloadVOList);
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
        return new ResponseEntity<>(fileContent, headers, HttpStatus.OK);
    }

    /**
     * Returns null only when the organisation has no admin; otherwise a list, which is empty when
     * the count is zero. The query condition is changed in place.
     */
    private List<TransactionOrder> queryTransactionOrders(TransactionQueryCondition queryCondition,
                                                          boolean queryForDownload, LoginContext loginContext) {
        boolean isAdmin = false;

        // The caller is treated as admin when their user id equals the organisation's admin code;
        // that choice selects the admin or per-user queries below.
        String adminCode = organisationModule.getOrgAdminIdByOrgId(loginContext.getOrganisationId());
        if (StringUtils.isBlank(adminCode)) {
            log.error("organisation: " + loginContext.getOrganisationId() + " has no admin");
            return null;
        }
        isAdmin = adminCode.equals(loginContext.getUserId());

        // Organisation and user come from the login context, overwriting any values that arrived
        // with the request, before prepareQueryConditon runs on the organisation id.
        queryCondition.setOrganisationId(loginContext.getOrganisationId());
        queryCondition.setUserId(loginContext.getUserId());
        queryCondition.prepareQueryConditon(queryCondition.getOrganisationId());
        // Counting runs only when no positive total was supplied, so a client that sends back a
        // total skips the count and the totals map.
        if (queryCondition.getTotalNum() == null || queryCondition.getTotalNum() == 0) {
            Map<String, ?> result = countTransactionOrders(queryCondition, isAdmin);
            // The count is read from the "all" entry of the result, which is cast to a vavr
            // HashMap holding a Long under "count"; a negative value is stored as a total of 0.
            Long count = (Long) ((HashMap<String, Object>) result.get("all")).toJavaMap().get("count");
            if (count >= 0) {
                queryCondition.setTotalNum(count.intValue());
                queryCondition.setTotalAmount(result);
            } else {
                queryCondition.setTotalNum(0);
                queryCondition.setTotalAmount(result);
            }
        }

        List<TransactionOrder> transactionOrderList = new ArrayList<>();
        // Orders are fetched only for a positive total. For downloads, the condition is first
        // adjusted using that total.
        if (queryCondition.getTotalNum() > 0) {
            if (queryForDownload) {
                queryCondition.modifyDownloadQueryCondition(queryCondition.getTotalNum());
            }
            transactionOrderList = getTransactionOrders(queryCondition, isAdmin);
        }
        return transactionOrderList;
    }

    /**
     * Chooses one of four count queries: coupon filtering applies only when couponUsed is exactly
     * 1, and admin status picks the admin or per-user variant.
     */
    private Map<String, ?> countTransactionOrders(TransactionQueryCondition queryCondition, boolean isAdmin) {
        Integer couponUsed = queryCondition.getCouponUsed();
        boolean queryTxnUsedCoupon = couponUsed != null && couponUsed == 1;
        if (queryTxnUsedCoupon) {
            if (isAdmin) {
                return transactionOrderModule.countOrderWithCouponByAdmin(queryCondition);
            } else {
                return transactionOrderModule.countOrderWithCouponByUser(queryCondition);
            }
        } else {
            if (isAdmin) {
                return transactionOrderModule.countOrdersByAdmin(queryCondition);
            } else {
                return transactionOrderModule.countOrdersByUser(queryCondition);
            }
        }
    }

    /**
     * Must choose the same way as countTransactionOrders, so that the total and the fetched rows
     * come from matching queries.
     */
    private List<TransactionOrder> getTransactionOrders(TransactionQueryCondition queryCondition, boolean isAdmin) {
        Integer couponUsed = queryCondition.getCouponUsed();
        if (couponUsed != null && couponUsed == 1) {
            if (isAdmin) {
                return transactionOrderModule.getOrdersWithCouponByAdmin(queryCondition);
            } else {
                return transactionOrderModule.getOrdersWithCouponByUser(queryCondition);
            }
        } else {
            if (isAdmin) {
                return transactionOrderModule.getOrdersByAdmin(queryCondition);
            } else {
                return transactionOrderModule.getOrdersByUser(queryCondition);
            }
        }
    }

    /**
     * @param srcTime string format: "yyyy-MM-dd HH:mm:ss"
     */
    private Pair<String, String> convertTime(String srcTime) {
        // Parses a UTC timestamp and formats its date and time separately in Pacific/Auckland.
        // Example: "2017-07-18 14:32:00" (UTC+12 in July) gives "19 Jul 2017" and "02:32:00" under
        // an English default locale. On a parse failure the error is logged and the pair is
        // returned without values.
        Pair<String, String> pair = new Pair<>();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            Date srcDate = sdf.parse(srcTime);

            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("Pacific/Auckland")));

            sdf.applyPattern("d MMM yyyy");
            pair.setFirst(sdf.format(srcDate));

            sdf.applyPattern("HH:mm:ss");
            pair.setSecond(sdf.format(srcDate));

        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
        return pair;
    }

    /**
     * @param srcTime string format: "yyyy-MM-dd HH:mm:ss"
     * @return "HH:mma, d MMM yyyy"
     */
    private String convertTimeForDetail(String srcTime) {
        // Same UTC parse, formatted in Pacific/Auckland with the meridiem marker lowercased.
        // Example: "2017-07-18 14:32:00" gives "02:32am, 19 Jul 2017". Returns "" on failure.
        // Month and marker text follow the JVM default locale.
        String dstTime = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            Date srcDate = sdf.parse(srcTime);

            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("Pacific/Auckland")));

            sdf.applyPattern("HH:mma, d MMM yyyy");
            dstTime = sdf.format(srcDate).replace("AM", "am").replace("PM", "pm");

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return dstTime;
    }

    private String convertTimeForDownload(String srcTime, String currency) {
        // The target zone comes from the currency's enum entry. Any exception, whether from
        // parsing, the currency lookup or the zone id, is logged and yields null, which the
        // download loop treats as blank.
        String dstTime = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            Date srcDate = sdf.parse(srcTime);

            CurrencyType currencyType = CurrencyType.getEnum(currency);
            sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of(currencyType.getTimeZone())));

            sdf.applyPattern("yyyy-MM-dd HH:mm");
            dstTime = sdf.format(srcDate);

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        return dstTime;
    }

    // Maps the two-digit NZ bank account prefix to a bank name
    private String getBankName(String prefix) {
        // Several prefixes share one name; any prefix not listed gives an empty string.
        switch (prefix) {
            case "01":
            case "04":
            case "06":
            case "11":
            case "25":
                return "ANZ";
            case "02":
            case "08":
                return "BNZ";
            case "12":
            case "24":
                return "ASB";
            case "03":
            case "13":
            case "14":
            case "16":
            case "17":
            case "18":
            case "19":
            case "20":
            case "21":
            case "22":
            case "23":
            case "27":
                return "WESTPAC";
            case "15":
                return "TSB";
            case "30":
                return "HSBC";
            case "31":
                return "CITIBANK";
            case "38":
                return "KIWI BANK";
            case "10":
                return "ICBC";
            default:
                return "";
        }
    }

    private TransactionOrderVOForList createTransactionOrderVOForList(TransactionOrder transactionOrder,
                                                                      String userId) {

        // Builds a list row field by field from the entity; amounts keep their stored sign unless
        // a rule below changes it.
        TransactionOrderVOForList transactionOrderVOForList = new TransactionOrderVOForList();

        transactionOrderVOForList.setOrderId(transactionOrder.getOrderId());
        transactionOrderVOForList.setNonce(transactionOrder.getNonce());
        transactionOrderVOForList.setType(transactionOrder.getType());
        transactionOrderVOForList.setPaymentMethod(transactionOrder.getPaymentMethod());
        transactionOrderVOForList.setAmount(transactionOrder.getAmount());



        // Withdrawals are shown as negative amounts.
        if (TransactionTypeEnum.Withdrawals.getDesc().equalsIgnoreCase(transactionOrder.getType())) {
            transactionOrderVOForList.setAmount(transactionOrder.getAmount().negate());
        }
        transactionOrderVOForList.setProductType(transactionOrder.getProductType());

        // Below, pay amount is the CNY pay amount when the pay currency equals "CNY" ignoring
        // case, and otherwise the plain pay amount. A null or non-positive result becomes null,
        // and pay currency is then null too; a positive result keeps the pay currency, or "NZD"
        // when it is null. Example: pay currency null, pay amount 0 gives null for both.
        transactionOrderVOForList.setCurrency(transactionOrder.getCurrency());

        // setPayAmount
        transactionOrderVOForList.setPayAmount(Option.of(Option.of(transactionOrder.getPayCurrency())
            .filter(it -> it.equalsIgnoreCase("CNY"))
            .map(it -> transactionOrder.getPayAmountCNY())
            .getOrElse(transactionOrder.getPayAmount()))
            .filter(it -> it.compareTo(new BigDecimal(0)) > 0)
            .getOrNull()
        );

        // setPayCurrency
        transactionOrderVOForList.setPayCurrency(Option.of(transactionOrderVOForList.getPayAmount())
            .filter(it -> it.compareTo(new BigDecimal(0)) > 0)
            .map(it -> Option.of(transactionOrder.getPayCurrency()).getOrElse("NZD"))
            .getOrNull()
        );

        transactionOrderVOForList.setPayerId(transactionOrder.getPayerId());
        transactionOrderVOForList.setOrganisationId(transactionOrder.getOrganisationId());
        transactionOrderVOForList.setPayOrgId(transactionOrder.getPayOrgId());
        transactionOrderVOForList.setUserId(transactionOrder.getUserId());
        transactionOrderVOForList.setStatus(transactionOrder.getStatus());
        transactionOrderVOForList.setVerifyStatus(transactionOrder.getVerifyStatus());
        transactionOrderVOForList.setGateway(transactionOrder.getGateway());
        transactionOrderVOForList.setCustomerOrderId(transactionOrder.getCustomerOrderId());
        transactionOrderVOForList.setIp(transactionOrder.getIp());
        transactionOrderVOForList.setProductName(transactionOrder.getProductName());
        transactionOrderVOForList.setReturnUrl(transactionOrder.getReturnUrl());
        transactionOrderVOForList.setCallbackUrl(transactionOrder.getCallbackUrl());
        transactionOrderVOForList.setPresentQr(transactionOrder.getPresentQr());
        transactionOrderVOForList.setAccountCode(transactionOrder.getAccountCode());
        // The row's CNY amount is taken from payAmountCNY.
        transactionOrderVOForList.setAmountCNY(transactionOrder.getPayAmountCNY());
        transactionOrderVOForList.setGatewayFee(transactionOrder.getGatewayFee());
        transactionOrderVOForList.setGatewayFeeCNY(transactionOrder.getGatewayFeeCNY());
        transactionOrderVOForList.setPayeaseRate(transactionOrder.getPayeaseRate());
        transactionOrderVOForList.setGross(transactionOrder.getGross());
        transactionOrderVOForList.setGrossCNY(transactionOrder.getGrossCNY());
        transactionOrderVOForList.setNet(transactionOrder.getNet());
        transactionOrderVOForList.setMerchantFee(transactionOrder.getMerchantFee());
        transactionOrderVOForList.setPayeeName(transactionOrder.getPayeeName());
        transactionOrderVOForList.setPayerName(transactionOrder.getPayerName());
        // Epoch-millisecond times are derived from the yyyy-MM-dd HH:mm:ss date strings.
        transactionOrderVOForList.setCreateTime(UTCTime.getUTCMillis(transactionOrder.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
        transactionOrderVOForList.setModifyTime(UTCTime.getUTCMillis(transactionOrder.getModifyDate(), "yyyy-MM-dd HH:mm:ss"));
        // Looks up the wallet for each row to decide whether it is enabled, which
        // getOrderRefundFlag needs.
        OrgWallet orgWallet = this.organisationModule.getUserWallet(transactionOrder.getAccountCode());
        boolean walletEnable = orgWallet != null && orgWallet.getDisabled().equals(WalletStatusEnum.ENABLED.getCode());
        transactionOrderVOForList.setRefundFlag(getOrderRefundFlag(transactionOrder, walletEnable, userId));
        transactionOrderVOForList.setInApp(transactionOrder.getInApp());

        // Same refund amount rule as the detail view, except that CNY is chosen by the order's
        // currency rather than the pay currency or wallet currency.
        BigDecimal refundAmount = BigDecimal.ZERO;
        if (StringUtils.isNotBlank(transactionOrder.getPaymentMethod()) &&
            !transactionOrder.getPaymentMethod().equalsIgnoreCase(PaymentType.UNIONPAY.getFlag())) {
            refundAmount = transactionOrder.getLeftAmount();
            if(CurrencyType.getEnum(transactionOrder.getCurrency()).equals(CurrencyType.CNY)) {
                refundAmount = transactionOrder.getLeftAmountCNY();
            }
        }
        transactionOrderVOForList.setRefundAmount(refundAmount);
        return transactionOrderVOForList;
    }

    /**
     * Returns NOTSUPPORT when any one of these fails: the user has REFUND_OPERATE, the wallet is
     * enabled, the status is success, the method is non-blank and refundable, and the type is
     * refundable. Otherwise a stored flag above NOT is returned unchanged; past that, age decides
     * between EXPIRED and NOT. Any exception returns NOT.
     */
    private Integer getOrderRefundFlag(TransactionOrder transactionOrder, boolean walletEnable, String userId) {
        try {

            if (!permissionModule.hasPermission(userId, PermissionCode.REFUND_OPERATE)
                || !walletEnable
                || !transactionOrder.getStatus().equals(TransactionStatus.success)
                || !Option.of(transactionOrder.getPaymentMethod())
                .filter(StringUtils::isNotBlank)
                .map(TransactionUtils::couldPaymentMethodBeRefunded)
                .getOrElse(false)
                || !TransactionUtils.couldTypeBeRefunded(transactionOrder.getType())) {
                return RefundTagEnum.NOTSUPPORT.getId();
            } else { // 可以退款
                if (transactionOrder.getRefundFlag() != null
                    && transactionOrder.getRefundFlag() > RefundTagEnum.NOT.getId()) {
                    return transactionOrder.getRefundFlag();
                }
                // The stored create date is parsed into a Date so it can be compared with the
                // cutoff.
                Date orderDate = UTCTime.string2Date(transactionOrder.getCreateDate());

                // Days are turned into minutes for UTCTime, e.g. 90 days gives 90 * 24 * 60 =
                // 129600 minutes.
                Date expiredDate = UTCTime.getUTCTimeOutByMinutes(expiredDays * 24 * 60);
                // This flag is true when create date plus expiredDays, read in UTC, is before now;
                // its value goes into the log line below.
                boolean expireUTC = ZonedDateTime.of(LocalDateTime.parse(transactionOrder.getCreateDate(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), ZoneId.of("UTC"))
                    .plusDays(expiredDays).compareTo(ZonedDateTime.now()) < 0;
                log.info("Checking whether order :" + transactionOrder.getOrderId() + " refundable:" + expireUTC);
                assert orderDate != null;
                // An order created before the cutoff date is reported EXPIRED; otherwise it stays
                // NOT.
                if (orderDate.compareTo(expiredDate) < 0) { // 已经过期
                    return RefundTagEnum.EXPIRED.getId();
                }
                return RefundTagEnum.NOT.getId();
            }
        } catch (Exception e) {
            // Logs the order id and the stack trace as text, then falls back to NOT.
            log.error("order create date transfer failed: " + transactionOrder.getOrderId());
            log.error(Arrays.toString(e.getStackTrace()));
            return RefundTagEnum.NOT.getId();
        }
    }

    /**
     * Finds the virtual goods order linked to this transaction id; if one exists, copies its id
     * and whether its status is USED. With no match, the row is left unchanged.
     */
    private void fillPreCouponInfo(TransactionOrderVOForList transactionOrderVOForList) {
        String orderId = transactionOrderVOForList.getOrderId();
        VirtualGoodsOrder virtualGoodsOrder = virtualGoodsOrderMapper.selectByTxnId(orderId);
        if(virtualGoodsOrder != null) {
            transactionOrderVOForList.setPreCouponOrderId(virtualGoodsOrder.getId());
            transactionOrderVOForList.setPreCouponUsed
                    (virtualGoodsOrder.getStatus().equals(VirtualGoodsOrderStatus.USED.getCode()));
        }
    }

    /**
     * Same steps as the list version, applied to the detail view object.
     */
    private void fillPreCouponInfo(TransactionOrderVOForDetail transactionOrderVOForDetail) {
        String orderId = transactionOrderVOForDetail.getOrderId();
        VirtualGoodsOrder virtualGoodsOrder = virtualGoodsOrderMapper.selectByTxnId(orderId);
        if(virtualGoodsOrder != null) {
            transactionOrderVOForDetail.setPreCouponOrderId(virtualGoodsOrder.getId());
            transactionOrderVOForDetail.setPreCouponUsed
                    (virtualGoodsOrder.getStatus().equals(VirtualGoodsOrderStatus.USED.getCode()));
        }
    }

    /**
     * for testing purpose
     */
    public static void main(String[] args) {
        //test new time API
        String srcTime = "2017-07-18 14:32:00"; //UTC
        // Parses a fixed UTC string and prints it as a local and as a zoned date-time.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime = LocalDateTime.parse(srcTime, dateTimeFormatter);
        ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, ZoneId.of("UTC"));
        System.out.println(localDateTime);
        System.out.println(zonedDateTime);//UTC time

        // A fixed +12:00 offset, which does not shift for daylight saving as a region id such as
        // Pacific/Auckland would.
        ZoneId zi = ZoneId.ofOffset("", ZoneOffset.ofHours(12)); // NZT

        ZonedDateTime x = zonedDateTime.withZoneSameInstant(zi);  // UTC 加12小时得到NZT
        System.out.println(x);

        // Parses "2017-07-17" in the JVM default zone and prints it in UTC, so the printed hour
        // depends on that default zone.
        try {
            SimpleDateFormat sdfx = new SimpleDateFormat();
            sdfx.applyPattern("yyyy-MM-dd");
            Date srcDate = sdfx.parse("2017-07-17");
            sdfx.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
            sdfx.applyPattern("yyyy-MM-dd HH:mm:ss");
            System.out.println(sdfx.format(srcDate));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        // get current day
        Calendar cal = Calendar.getInstance();

        // Prints the current time in two English-locale formats.
        Date date = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mma, d MMM yyyy", Locale.ENGLISH);
        System.out.println(sdf.format(date).replace("AM", "am").replace("PM", "pm")); // 08:03am, 25 Dec 2015

        sdf = new SimpleDateFormat("E d MMM", Locale.ENGLISH);
        System.out.println(sdf.format(date)); // Mon 22 Jun

        // Moves the calendar 15 days ahead before formatting date and time separately.
        cal.add(Calendar.DATE, 15);

        date = cal.getTime();
        sdf.applyPattern("d MMM yyyy");
        String outputDate = sdf.format(date);
        sdf.applyPattern("HH:mm:ss");
        String outputTime = sdf.format(date);
        System.out.println(outputDate);
        System.out.println(outputTime);

        //test convert time
        Pair<String, String> pair = new Pair<>();
        // Parses and reformats in the same default zone, so the clock time is kept: "2017-07-27
        // 00:01:59" prints as "27 Jul 2017 00:01:59".
        try {
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            Date srcDate = sdf.parse("2017-07-27 00:01:59");
            sdf.applyPattern("d MMM yyyy");
            pair.setFirst(sdf.format(srcDate));

            sdf.applyPattern("HH:mm:ss");
            pair.setSecond(sdf.format(srcDate));

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        System.out.println(pair.getFirst() + " " + pair.getSecond());
    }

}
