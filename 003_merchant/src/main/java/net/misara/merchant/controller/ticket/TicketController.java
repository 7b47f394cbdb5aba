/*
 * Serves merchant-side REST endpoints for ticket and mall orders: a paged order list, a detail
 * view, and a status update. The detail and update endpoints both load the order by id, then
 * confirm through a count query that it belongs to the caller's organisation. The detail view
 * turns the order's JSON columns (snapshot, items, info) into one response object, and viewing a
 * SUCCESS order moves it to TICKET_CONFIRMING. The update holds a per-order setNX lock for its
 * whole run. On confirm it fires an event; on failure it refunds first, fires a failure event and
 * restocks mall items. Only then does it write the new status and info, send emails, and release
 * the lock in a finally block.
 */
package net.misara.merchant.controller.ticket;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.misara.common.api.mandrill.schema.MergeVarUrls;
import net.misara.common.controller.event.TicketOrderConfirmationRequest;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.payment.app.response.VirtualGoodItemAndQuantity;
import net.misara.merchant.controller.ticket.request.UpdateTicketOrderRequest;
import net.misara.merchant.controller.ticket.response.MerchantTicketDetailsResponse;
import net.misara.merchant.controller.ticket.response.MerchantTicketsResponse;
import net.misara.merchant.controller.ticket.response.TicketDetailsVO;
import net.misara.merchant.controller.ticket.response.TicketInfoVO;
import net.misara.merchant.controller.ticket.response.TicketSessionVO;
import net.misara.merchant.controller.ticket.response.TicketVO;
import net.misara.merchant.controller.ticket.response.TicketsSnapshot;
import net.misara.merchant.controller.ticket.response.UpdateTicketOrderResponse;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.BusinessMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.TicketAgentMapper;
import net.misara.merchant.repository.TicketMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.service.AsyncService;
import net.misara.merchant.service.INoSqlModule;
import net.misara.merchant.service.ParasiteService;
import net.misara.merchant.service.PaymentService;
import net.misara.merchant.service.impl.EventRegisterModule;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint answers with HTTP 200 and reports its outcome through the ResCode in the body, so
 * callers must read the code rather than the HTTP status.
 */
@RestController
public class TicketController {

    private static final Logger log = LoggerFactory.getLogger(TicketController.class);

    private final VirtualGoodsMapper virtualGoodMapper; //单品表
    private final VirtualGoodsOrderMapper virtualGoodOrderMapper; //单品订单表
    private final OrgWalletMapper orgWalletMapper; //钱包表
    private final BusinessMapper businessMapper; //项目Business表
    private final TicketAgentMapper ticketAgentMapper; //Ticket Agent 表
    private final TransactionOrderMapper transactionOrderMapper; //订单表
    private final TicketMapper ticketMapper; //门票表

    /**
     * Receives an event type plus the JSON of a TicketOrderConfirmationRequest, the same payload
     * for both confirmed and failed outcomes.
     */
    private final EventRegisterModule eventRegisterModule; //事件通知
    private final INoSqlModule noSqlModule; //redis 锁
    private final AsyncService asyncService;
    private final PaymentService paymentService; //退款
    private final ParasiteService parasiteService; //门票通知邮件

    /**
     * Spring constructor injection: all twelve dependencies are stored in final fields and are not
     * reassigned later.
     */
    @Autowired
    public TicketController(VirtualGoodsMapper virtualGoodMapper,
                            VirtualGoodsOrderMapper virtualGoodOrderMapper,
                            OrgWalletMapper orgWalletMapper,
                            BusinessMapper businessMapper,
                            TicketAgentMapper ticketAgentMapper,
                            TransactionOrderMapper transactionOrderMapper,
                            TicketMapper ticketMapper,
                            EventRegisterModule eventRegisterModule, INoSqlModule noSqlModule, AsyncService asyncService,
                            PaymentService paymentService,
                            ParasiteService parasiteService) {

        this.virtualGoodMapper = virtualGoodMapper;
        this.virtualGoodOrderMapper = virtualGoodOrderMapper;
        this.orgWalletMapper = orgWalletMapper;
        this.businessMapper = businessMapper;
        this.ticketAgentMapper = ticketAgentMapper;
        this.transactionOrderMapper = transactionOrderMapper;
        this.ticketMapper = ticketMapper;

        this.eventRegisterModule = eventRegisterModule;
        this.noSqlModule = noSqlModule;
        this.asyncService = asyncService;
        this.paymentService = paymentService;
        this.parasiteService = parasiteService;
    }

    /**
     * get Merchant Tickets List
     */
    @GetMapping(value = "/org/tickets")
    public ResponseEntity<?> getMerchantTickets(@RequestParam(value = "orderId", required = false) String orderId,
                                                @RequestParam(value = "status", required = false) Integer status,
                                                @RequestParam(value = "pageNo", required = false) Integer pageNo,
                                                @RequestParam(value = "pageSize", required = false) Integer pageSize) {
        // The organisation id from the thread's login context scopes both the count and the page
        // query, so a merchant only sees its own orders.
        LoginContext loginContext = LoginContextHolder.getContext();
        MerchantTicketsResponse response = MerchantTicketsResponse.builder()
                .page(new PageResult<>())
                .build();
        // Missing or non-positive paging values fall back to page 1 with 100 rows, which keeps the
        // offset below from going negative.
        if (pageNo == null || pageNo <= 0) {
            pageNo = 1;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 100;
        }
        // Counting first lets an empty result skip the page query; the same orderId and status
        // filters feed both queries, so the total matches the rows paged over.
        int ordersCount = virtualGoodOrderMapper.countTicketOrVapeVirtualGoodOrdersForMerchant(
                loginContext.getOrganisationId(), orderId, status);
        // For an empty result the page reports size 0 and page 1, not the requested values.
        if (ordersCount <= 0) {
            response.getPage().setTotalNum(0);
            response.getPage().setPageSize(0);
            response.getPage().setCurrentPageNo(1);
            response.getPage().setResult(new ArrayList<>());
        } else {
            // The offset is (pageNo - 1) * pageSize; for example pageNo 3 with pageSize 20 passes
            // offset 40 and size 20.
            List<VirtualGoodsOrder> orders = virtualGoodOrderMapper.getTicketOrVapeVirtualGoodOrdersForMerchant(loginContext.getOrganisationId(), orderId,
                    status, (pageNo - 1) * pageSize, pageSize);
            response.getPage().setTotalNum(ordersCount);
            response.getPage().setPageSize(pageSize);
            response.getPage().setCurrentPageNo(pageNo);
            response.getPage().setResult(orders);
        }
        return ResponseEntity.ok(response);
    }

    /**
     * get Merchant Ticket details
     */
    @GetMapping(value = "/org/tickets/{orderId}")
    public ResponseEntity<?> getMerchantTicketDetails(@PathVariable("orderId") String orderId) {
        LoginContext loginContext = LoginContextHolder.getContext();
        MerchantTicketDetailsResponse response = new MerchantTicketDetailsResponse();

        // The order is fetched by id alone, so the count query on the next line is what ties it to
        // the caller's organisation.
        VirtualGoodsOrder vgOrder = virtualGoodOrderMapper.getTicketOrVapeVirtualGoodOrderForMerchant(orderId);
        // Either a missing order or one owned by another organisation gives the same
        // APP_MALL_ORDER_NOT_EXIST code, so the two cases look the same to the caller.
        if (vgOrder == null || virtualGoodOrderMapper.countTicketOrVapeVirtualGoodOrdersForMerchant(
                loginContext.getOrganisationId(), orderId, null) == 0) {
            response.setCode(ResCode.APP_MALL_ORDER_NOT_EXIST);
            return ResponseEntity.ok(response);
        }
        // Opening a SUCCESS order moves it to TICKET_CONFIRMING in the database, but vgOrder was
        // read earlier, so this response still shows SUCCESS.
        if (vgOrder.getStatus().equals(VirtualGoodsOrderStatus.SUCCESS.getCode())) {
            virtualGoodOrderMapper.update(vgOrder.getId(), null, VirtualGoodsOrderStatus.TICKET_CONFIRMING.getCode(), null);
        }
        Gson gson = new Gson();
        TicketDetailsVO ticketDetails = new TicketDetailsVO();
        // Copies only the same-named properties; the JSON columns are parsed separately below into
        // contact, sessions, agent and ticket info.
        BeanUtils.copyProperties(vgOrder, ticketDetails);
        if (StringUtils.isNotBlank(vgOrder.getSnapshot())) {
            TicketsSnapshot snapshot = gson.fromJson(vgOrder.getSnapshot(), TicketsSnapshot.class);
            if (snapshot != null) {
                ticketDetails.setContact(snapshot.getContact());//联系人信息
                ticketDetails.setTicketSessions(snapshot.getTicketSessions());//ticket票详情
                ticketDetails.setDate(snapshot.getDate());

                if (!CollectionUtils.isEmpty(ticketDetails.getTicketSessions())) {
                    // The business is taken from the first ticket session only, even when the
                    // snapshot holds several sessions.
                    int businessId = ticketDetails.getTicketSessions().get(0).getBusinessId();
                    ticketDetails.setBusiness(businessMapper.getBusiness(businessId));//business中英文名称
                }
            }
        }

        // The agent is found through a chain: first item id, then virtual good, then wallet by
        // code, then wallet's organisation, then agent. A null at any step leaves the agent unset.
        if (StringUtils.isNotBlank(vgOrder.getItems())) {
            VirtualGoodItemAndQuantity[] items = gson.fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
            if (!ArrayUtils.isEmpty(items)) {
                VirtualGoods vg = virtualGoodMapper.findOne(items[0].getItemId());
                if (vg != null) {
                    OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(vg.getWalletId());
                    if(wallet != null) {
                        ticketDetails.setAgent(ticketAgentMapper.getAgentByMerchantId(wallet.getOrganisationId()));//agent 信息
                    }
                }
            }
        }

        // The info column holds the TicketInfoVO JSON (notes and files) that the update endpoint
        // writes.
        if (StringUtils.isNotBlank(vgOrder.getInfo())) {
            TicketInfoVO ticketInfo = gson.fromJson(vgOrder.getInfo(), TicketInfoVO.class);
            ticketDetails.setTicketInfo(ticketInfo);
        }
        response.setData(ticketDetails);
        return ResponseEntity.ok(response);
    }

    /**
     * update Merchant Ticket details
     */
    @PutMapping(value = "/org/tickets/{orderId}")
    public ResponseEntity<?> updateMerchantTicketDetails(@PathVariable("orderId") String orderId,
                                                         @RequestBody UpdateTicketOrderRequest request) {
        Gson gson = new Gson();
        // The whole request body is logged as JSON before any check.
        log.info("Agent Portal: Request = " + gson.toJson(request));

        UpdateTicketOrderResponse response = new UpdateTicketOrderResponse();
        LoginContext loginContext = LoginContextHolder.getContext();
        // The login check and data check run before the lock, so rejected requests never wait on
        // it.
        if (loginContext == null) {
            log.info("Agent Portal: OrderId: " + orderId + ", Login info not available");
            response.setCode(ResCode.USER_LOGIN_FAIL);
            return ResponseEntity.ok(response);
        }
        if (!request.checkData()) {
            response.setCode(ResCode.FAIL_CHECK_DATA);
            return ResponseEntity.ok(response);
        }

        // 更新 Order 的时候，先锁住
        String redisKey = "MERCHANT_TICKET_VOUCHER_ORDER_UPDATE_LOCK_" + orderId;
        try {
            // Sleeps 100 ms before every attempt, including the first, and has no attempt limit,
            // so a held key makes the request wait until the holder deletes it. An interrupt is
            // printed and the loop retries.
            while (true) {
                try {
                    // 每 100 毫秒尝试加锁一次
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                // A result above zero means this call set the key and now holds the lock.
                if (noSqlModule.setNX(redisKey, "locked") > 0) {
                    break;
                }
            }

            // 主程序 begin
            VirtualGoodsOrder vgOrder = virtualGoodOrderMapper.getTicketOrVapeVirtualGoodOrderForMerchant(orderId);
            // Same ownership check as the detail view; the early return still passes through the
            // finally block that deletes the lock key.
            if (vgOrder == null || virtualGoodOrderMapper.countTicketOrVapeVirtualGoodOrdersForMerchant(
                    loginContext.getOrganisationId(), orderId, null) == 0) {
                log.info("Agent Portal: OrderId: " + orderId + " Order does not exist");
                response.setCode(ResCode.APP_MALL_ORDER_NOT_EXIST);
                return ResponseEntity.ok(response);
            }
            // The status before the update is kept so restocking below happens only on a change
            // into TICKET_FAILED.
            Integer previousVgOrderStatus = vgOrder.getStatus();

            // Built only from the request, so it replaces the stored notes and files; files stay
            // null when the request sends none.
            TicketInfoVO ticketInfo = new TicketInfoVO();
            ticketInfo.setNotes(request.getNotes());
            if (!CollectionUtils.isEmpty(request.getFiles())) {
                ticketInfo.setFiles(request.getFiles());
            }

            // Empty-string defaults mean any value not found below fails the isNotBlank checks of
            // the confirm and failure paths.
            String email = "";
            String name = "";
            String businessName = "";
            String ticketSession = "";
            String ticketDetails = "";
            String ticketDate = "";
            BigDecimal totalAmount = BigDecimal.ZERO;
            String reason = ticketInfo.getNotes();

            // Gson returns null for a null JSON string, so an order without a snapshot ends here
            // with FAIL.
            TicketsSnapshot snapshot = gson.fromJson(vgOrder.getSnapshot(), TicketsSnapshot.class);
            VirtualGoodItemAndQuantity[] items = gson.fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
            if (snapshot == null) {
                log.info("Agent Portal: VgOrder: " + vgOrder.getId() + " Failed to get snapshot from order ");
                response.setCode(ResCode.FAIL);
                return ResponseEntity.ok(response);
            }
            if (items == null || ArrayUtils.isEmpty(items)) {
                log.info("Agent Portal: VgOrder: " + vgOrder.getId() + " Failed to get Item And Quantity list from order ");
                response.setCode(ResCode.FAIL);
                return ResponseEntity.ok(response);
            }
            // 获取姓名
            if (snapshot.getContact() != null) {
                email = snapshot.getContact().getEmail();
                name = snapshot.getContact().getName();
                // When the full name is blank, the first and last names are joined with a space
                // after blanks are dropped; first "Ann" with a blank last name gives "Ann".
                if (StringUtils.isBlank(name)) {
                    List<String> nameList = io.vavr.collection.List.of(snapshot.getContact().getFirstName()).append(snapshot.getContact().getLastName()).filter(StringUtils::isNotBlank).toJavaList();
                    if (CollectionUtils.isNotEmpty(nameList)) {
                        name = String.join(" ", nameList);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(snapshot.getTicketSessions())) {

                // The first session's title becomes the single ticketSession value sent in the
                // notification.
                TicketSessionVO firstTicketSession = snapshot.getTicketSessions().get(0);
                ticketSession = firstTicketSession.getTitle();

                List<String> ticketDetailsList = new ArrayList<>();
                if (!ArrayUtils.isEmpty(items)) {
                    for (TicketSessionVO session : snapshot.getTicketSessions()) {
                        if (!CollectionUtils.isEmpty(session.getTickets())) {
                            for (TicketVO ticket : session.getTickets()) {
                                // filter quantity
                                int quantity = Arrays.stream(items)
                                        .filter(i -> i.getItemId() == ticket.getVirtualGoodId())
                                        .collect(Collectors.toList())
                                        .get(0)
                                        .getQuantity();
                                // Each entry is the title, "x" and the quantity; tickets "Adult"
                                // with 2 and "Child" with 1 join to "Adultx2 Childx1".
                                ticketDetailsList.add(ticket.getTitle() + "x" + quantity);
                            }
                        }
                    }
                }
                ticketDetails = String.join(" ", ticketDetailsList);

                // 获取 business Name
                if (StringUtils.isNotBlank(snapshot.getBusinessName())) {
                    businessName = snapshot.getBusinessName();
                } else if (StringUtils.isNotBlank(snapshot.getBusinessNameCN())) {
                    businessName = snapshot.getBusinessNameCN();
                } else {
                    Business business = businessMapper.getBusiness(firstTicketSession.getBusinessId());
                    if (business != null) {
                        if (StringUtils.isNotBlank(business.getBusinessName())) {
                            businessName = business.getBusinessName();
                        } else if (StringUtils.isNotBlank(business.getBusinessNameCN())) {
                            businessName = business.getBusinessNameCN();
                        }
                    }
                }
            }

            // The date is read even when the snapshot has no sessions.
            ticketDate = snapshot.getDate();

            // The transaction supplies totalAmount; without it the update stops with FAIL before
            // any status change.
            TransactionOrder transactionOrder = transactionOrderMapper.selectOrderByOrderId(vgOrder.getTxnId());
            if (transactionOrder == null) {
                log.info("Agent Portal: VgOrder: " + vgOrder.getId() + " Failed to get related transaction, id = " + vgOrder.getTxnId());
                response.setCode(ResCode.FAIL);
                return ResponseEntity.ok(response);
            }
            totalAmount = transactionOrder.getAmount();

            // 邮件需要的信息 + event 需要的信息
            TicketOrderConfirmationRequest notificationRequest = TicketOrderConfirmationRequest.builder()
                    .orderId(vgOrder.getId())
                    .ticketSession(ticketSession)
                    .ticketDetails(ticketDetails)
                    .ticketDate(ticketDate)
                    .totalAmount(totalAmount)
                    .reason(reason)
                    .userID(vgOrder.getUserId())
                    .build();

            // Update VG Order
            boolean sendFailedEmail = false;
            boolean sendShippingEmail = false;
            // Statuses other than confirmed and failed skip both branches and go straight to the
            // database update.
            if (VirtualGoodsOrderStatus.TICKET_CONFIRMED.getCode().equals(request.getStatus())) {
                // Handle Multiple Files
                List<MergeVarUrls.NameAndUrl> pdfs =
                        CollectionUtils.isEmpty(ticketInfo.getFiles())
                                ? io.vavr.collection.List.of(new MergeVarUrls.NameAndUrl()).toJavaList()
                                : io.vavr.collection.List.ofAll(ticketInfo.getFiles())
                                    .map(it -> {
                                        MergeVarUrls.NameAndUrl pdf = new MergeVarUrls.NameAndUrl();
                                        BeanUtils.copyProperties(it, pdf);
                                        return pdf;
                                    }).toJavaList();
                // The shipping email flag is set for every confirm, even when the checks below
                // keep the event from firing.
                sendShippingEmail = true;
                // The event fires only with email, name and orderId present; the category picks
                // the event type, INSURANCE shares VAPE_CONFIRMED, and other categories fire
                // nothing.
                if (StringUtils.isNotBlank(email) && StringUtils.isNotBlank(name)
                        && StringUtils.isNotBlank(orderId) && ArrayUtils.isNotEmpty(pdfs.toArray())) {
                    if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())) { // Ticket 电子票
                        eventRegisterModule.DoEvent(MisaraEventType.TICKET_CONFIRMED, gson.toJson(notificationRequest));
                    } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())) { // Mall 实物 : VAPE
                        eventRegisterModule.DoEvent(MisaraEventType.VAPE_CONFIRMED, gson.toJson(notificationRequest));
                    } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())) { // Insurance
                        eventRegisterModule.DoEvent(MisaraEventType.VAPE_CONFIRMED, gson.toJson(notificationRequest));
                    }
                }
            } else if (VirtualGoodsOrderStatus.TICKET_FAILED.getCode().equals(request.getStatus())) {
                log.info("Agent Portal: VgOrder: " + vgOrder.getId() + " Status TICKET FAILED"
                        + ", Email = " + email
                        + " Name = " + name
                        + " OrderId = " + orderId
                        + " BusinessName = " + businessName
                        + " TicketSession = " + ticketSession
                        + " TicketDetails = " + ticketDetails
                        + " Reason = " + reason);
                // 邮件请求参数检验
                if (!StringUtils.isNotBlank(email) || !StringUtils.isNotBlank(name)
                        || !StringUtils.isNotBlank(orderId) || !StringUtils.isNotBlank(businessName)
                        || !StringUtils.isNotBlank(ticketSession) || !StringUtils.isNotBlank(ticketDetails)
                        || !StringUtils.isNotBlank(reason)) {

                    log.info("Agent Portal: VgOrder: " + vgOrder.getId() + " Status TICKET FAILED, Information not complete");
                    response.setCode(ResCode.FAIL);
                    return ResponseEntity.ok(response);
                }

                if (paymentService == null) {
                    log.error("Payment Refund Service: Injection Failed...");
                    response.setCode(ResCode.FAIL);
                    return ResponseEntity.ok(response);
                }
                // The transaction is read again. A missing one or a left amount of zero or less
                // returns FAIL; otherwise the whole left amount is refunded, e.g. 70 remaining
                // means a refund of 70.
                TransactionOrder transaction = transactionOrderMapper.selectOrderByOrderId(vgOrder.getTxnId());
                try {
                    if (transaction == null || transaction.getLeftAmount().compareTo(BigDecimal.ZERO) <= 0) {
                        log.error("Payment Refund Service: Transaction Id = " + vgOrder.getTxnId() + " Not Found");
                        response.setCode(ResCode.FAIL);
                        return ResponseEntity.ok(response);
                    } else {
                        PaymentService.RefundResponse refundResponse = paymentService.refund(
                                PaymentService.RefundRequest.builder()
                                        .orderId(vgOrder.getTxnId())
                                        .refundAmount(transaction.getLeftAmount())
                                        .reference("")
                                        .userId(loginContext.getUserId())
                                        .build());
                        log.info("Payment Refund Service: Transaction Id = " + vgOrder.getTxnId()
                                + ", Refund Result = " + gson.toJson(refundResponse));
                        // A refund that fails returns the refund service's own response as the
                        // body; the status is not written and the finally block still deletes the
                        // lock.
                        if (refundResponse.code != ResCode.SUCCESS.getCode()) {
                            return ResponseEntity.ok(refundResponse);
                        }
                    }
                } catch (Exception ex) {
                    log.error("Payment Refund Service: Transaction Id = " + vgOrder.getTxnId() + " Exception: " + Arrays.toString(ex.getStackTrace()));
                    response.setCode(ResCode.FAIL);
                    return ResponseEntity.ok(response);
                }

                // Failure events fire only after the refund succeeded; INSURANCE shares
                // VAPE_FAILED with MALL.
                if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())) { // Ticket 电子票
                    eventRegisterModule.DoEvent(MisaraEventType.TICKET_FAILED, gson.toJson(notificationRequest));
                } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())) { // Mall 线下: VAPE
                    eventRegisterModule.DoEvent(MisaraEventType.VAPE_FAILED, gson.toJson(notificationRequest));
                } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())) { // Insurance
                    eventRegisterModule.DoEvent(MisaraEventType.VAPE_FAILED, gson.toJson(notificationRequest));
                }
                sendFailedEmail = true;

                //ticket failed status，需修改ticket的库存数量
                if (!VirtualGoodsOrderStatus.TICKET_FAILED.getCode().equals(previousVgOrderStatus)
                    && vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())) {

                    updateTicketStockQuantityWhenVGOrderCanceled(vgOrder);
                }
            }

            // Refunds, events and restocking above have already run, so they are not undone if
            // this update affects no rows.
            int result = virtualGoodOrderMapper.update(vgOrder.getId(), null, request.getStatus(), gson.toJson(ticketInfo));
            if (result < 1) {
                log.info("Agent Portal: Update VgOrder: " + vgOrder.getId() + " Failed, Status = " + request.getStatus() +
                                ", ticketInfo = " + gson.toJson(ticketInfo));

                response.setCode(ResCode.FAIL);
                return ResponseEntity.ok(response);
            }

            // Emails go out only after the status write succeeded, through GET calls with the
            // order id in the path.
            if (sendShippingEmail) {
                parasiteService.get("/org/stock/email/shipping/" + orderId);
            }
            if (sendFailedEmail) {
                parasiteService.get("/org/stock/email/fail/" + orderId);
            }

        } catch (Exception ex) {
            // Any uncaught exception, such as one from the quantity lookup, turns into FAIL; the
            // lock is still deleted.
            log.error("Update Ticket Order:" + Arrays.toString(ex.getStackTrace()));
            response.setCode(ResCode.FAIL);
        } finally {
            // Runs on every path through the try, including the early returns, so the order's lock
            // key is always deleted.
            noSqlModule.delKey(redisKey);
        }

        return ResponseEntity.ok(response);
    }

    /**
     * 订单取消后，按订单中的数量更新门票库存
     */
    private void updateTicketStockQuantityWhenVGOrderCanceled(VirtualGoodsOrder vgOrder) {
        // Adds back stock for each ticket in the snapshot using that ticket's item quantity,
        // taking a lock per ticket around each update. Every exception is swallowed so the
        // caller's update goes on.
        try {
            // Needs a non-blank snapshot; items may still parse to null, which the isNotEmpty
            // check below guards.
            if (vgOrder != null && StringUtils.isNotBlank(vgOrder.getSnapshot())) {
                TicketsSnapshot snapshot = new Gson().fromJson(vgOrder.getSnapshot(), TicketsSnapshot.class);
                VirtualGoodItemAndQuantity[] items = new Gson().fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
                if (CollectionUtils.isNotEmpty(snapshot.getTicketSessions())) {
                    for(TicketSessionVO ticketSession : snapshot.getTicketSessions()){
                        if(CollectionUtils.isNotEmpty(ticketSession.getTickets())){
                            for(TicketVO ticket : ticketSession.getTickets()){
                                // 更新 ticket 之前， 先锁住ticket 行
                                String ticketRedisKey = "TICKET_STOCK_LOCK_" + ticket.getId();
                                try {
                                    while (true) {
                                        try {
                                            // 每 100 毫秒尝试加锁一次
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        if (noSqlModule.setNX(ticketRedisKey, "locked") > 0) {
                                            break;
                                        }
                                    }
                                    // 主程序
                                    if(ArrayUtils.isNotEmpty(items)){
                                        // singleOption gives a quantity only when exactly one item
                                        // matches; zero or several matches give null and the
                                        // ticket is skipped.
                                        Integer quantity = io.vavr.collection.List.ofAll(Arrays.asList(items))
                                                .filter(it -> it.getItemId() == ticket.getVirtualGoodId())
                                                .map(VirtualGoodItemAndQuantity::getQuantity)
                                                .singleOption()
                                                .getOrNull();
                                        // Only positive quantities are passed on; for example two
                                        // matching seats of one ticket pass 2 for that ticket id.
                                        if (quantity != null && quantity > 0) {
                                            ticketMapper.updateTicketStockQuantity(ticket.getId(), quantity);
                                        }
                                    }
                                }finally {
                                    // 解锁
                                    noSqlModule.delKey(ticketRedisKey);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
