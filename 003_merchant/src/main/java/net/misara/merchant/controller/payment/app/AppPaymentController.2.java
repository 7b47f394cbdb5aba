package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import io.vavr.collection.List;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import net.misara.common.domain.AppDeliveryMethod;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.RemittanceStatus;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.ResultBean;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.PreCouponDO;
import net.misara.common.model.RemittanceDO;
import net.misara.common.model.RemittanceReceiverDO;
import net.misara.common.remittance.RemittanceLimit;
import net.misara.common.remittance.RemittanceReceiverService;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.Nounce;
import net.misara.merchant.controller.payment.app.request.AppCashierInfoRequest;
import net.misara.merchant.controller.payment.app.response.AppCashierInfoGateway;
import net.misara.merchant.controller.payment.app.response.AppCashierInfoProduct;
import net.misara.merchant.controller.payment.app.response.AppCashierInfoResponse;
import net.misara.merchant.controller.payment.app.response.AppCouponResponse;
import net.misara.merchant.controller.payment.app.response.VirtualGoodItemAndQuantity;
import net.misara.merchant.controller.ticket.response.TicketSessionVO;
import net.misara.merchant.controller.ticket.response.TicketVO;
import net.misara.merchant.controller.ticket.response.TicketsSnapshot;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.BusinessMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PreCouponMapper;
import net.misara.merchant.repository.RemittanceMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.service.GatewayService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppPaymentController {

    private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Autowired
    private GatewayService gatewayService;

    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    @Autowired
    private VirtualGoodsMapper virtualGoodsMapper;

    @Autowired
    private RemittanceMapper remittanceMapper;

    @Autowired
    private BusinessMapper businessMapper;

    @Autowired
    private InvoiceMapper invoiceMapper;

    @Autowired
    private PreCouponMapper preCouponMapper;

    @Autowired
    private RemittanceLimit remittanceLimit;

    @Autowired
    private RemittanceReceiverService remittanceReceiverService;

    @Value("${remittance.receiver.wallet}")
    private String REMITTANCE_RECEIVER_WALLET;

    @PostMapping("/org/app/payment/cashier")
    public ResponseEntity<?> cashierInfo(@RequestBody(required = false) AppCashierInfoRequest request,
                                         HttpServletRequest httpServletRequest) {
        try {
            String[] supportedTypes = {"static", "virtual_good", "invoice", "fx"};

            LoginContext loginContext = LoginContextHolder.getContext();
            Gson gson = new Gson();
            if (loginContext == null) {
                log.info("Cashier Info: login context is null");
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            } else if (request == null) {
                log.info("Cashier Info: request is null, user = " + loginContext.getUserId());
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            } else if (StringUtils.isBlank(request.getType())
                    || !List.ofAll(Arrays.asList(supportedTypes)).contains(request.getType())) {
                log.info("Cashier Info: type is invalid, user = " + loginContext.getUserId());
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            } else if (request.getType().equals("static")
                    && (StringUtils.isBlank(request.getWalletId())
                    || request.getAmount() == null || request.getAmount() <= 0)) {
                log.info("Cashier Info: type = static, walletId or amount is invalid, user = "
                        + loginContext.getUserId());
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            } else if ((request.getType().equals("virtual_good")
                    || request.getType().equals("invoice")
                    || request.getType().equals("fx"))
                    && StringUtils.isBlank(request.getOrderId())) {
                log.info("Cashier Info: type = " + request.getType()
                        + ", walletId or amount is invalid, user = "
                        + loginContext.getUserId());
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            } else if (request.getType().equals("fx")
                    && (request.getReceiverId() == null || request.getReceiverId() <= 0)) {
                log.info("Cashier Info: type = fx, receiverId is invalid, user = "
                        + loginContext.getUserId());
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            }

            String title = null;
            String description = null;
            BigDecimal totalAmount = null;
            BigDecimal originalAmount = null;
            String currency = "NZD";
            Boolean needKyc = null;
            java.util.List<AppCashierInfoProduct> products = new ArrayList<>();
            java.util.List<AppCashierInfoGateway> gateways = new ArrayList<>();
            java.util.List<AppCouponResponse> newCoupons = new ArrayList<>();
            BigDecimal shippingFee = null;
            String shippingFeeHint = null;
            if (request.getType().equals("virtual_good")) {
                VirtualGoodsOrder vgOrder =
                        virtualGoodsOrderMapper.selectOneByOrderId(request.getOrderId());
                if (vgOrder == null) {
                    log.info("Cashier Info: type = virtual good, vg order = " + request.getOrderId()
                            + " not exists, user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_AUTH_PARAMETERS_MISSING));
                } else if (vgOrder.getStatus().equals(VirtualGoodsOrderStatus.SUCCESS.getCode())) {
                    log.info("Cashier Info: type = virtual good, vg order = " + request.getOrderId()
                            + " already paid, user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_MALL_ORDER_ALREADY_PAID));
                } else if (!vgOrder.getStatus().equals(VirtualGoodsOrderStatus.CREATED.getCode())) {
                    log.info("Cashier Info: type = virtual good, vg order = " + request.getOrderId()
                            + " status not created(0), user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_MALL_ORDER_STATUS_ERROR));
                } else if (!vgOrder.getUserId().equals(loginContext.getUserId())) {
                    log.info("Cashier Info: type = virtual good, vg order = " + request.getOrderId()
                            + " does not belong to current user, vg order user = "
                            + vgOrder.getUserId()
                            + " user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_MALL_ORDER_DOES_NOT_BELONG_TO_CURRENT_USER));
                } else {
                    if (vgOrder.getCategory().equals(VirtualGoodsEnum.DIGITAL_CODE.getCode())
                            || vgOrder.getCategory().equals(VirtualGoodsEnum.PRE_COUPON.getCode())
                            || vgOrder.getCategory().equals(VirtualGoodsEnum.GIFT_CARD.getCode())
                            || vgOrder.getCategory()
                            .equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
                        VirtualGoods vg = virtualGoodsMapper.findOne(vgOrder.getItemId());
                        if (vg == null) {
                            log.info("Cashier Info: type = virtual good, vg order = "
                                    + vgOrder.getId() + ", virtual good id = "
                                    + vgOrder.getItemId()
                                    + " does not exist, user = "
                                    + loginContext.getUserId());
                            return ResponseEntity.ok(new ResultBean(null,
                                    ResCode.APP_AUTH_PARAMETERS_MISSING));
                        } else {
                            AppCashierInfoProduct product = new AppCashierInfoProduct();
                            if (vgOrder.getCategory().equals(VirtualGoodsEnum.DIGITAL_CODE.
                                    getCode())) {
                                title = "手机充值";
                                description = "$" + vg.getValue() + " "
                                        + (StringUtils.isNotBlank(vg.getProductNameCn()) ?
                                        vg.getProductNameCn() : vg.getProductName())
                                        + " 充值卡";
                                product.setTitle(
                                        StringUtils.isNotBlank(vg.getProductNameCn()) ?
                                                vg.getProductNameCn() :
                                                vg.getProductName());
                            } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.PRE_COUPON.
                                    getCode()) || vgOrder.getCategory()
                                    .equals(VirtualGoodsEnum.GIFT_CARD.
                                            getCode())) {
                                PreCouponDO preCoupon = preCouponMapper.selectById(vg.getDetailId());
                                if (preCoupon == null) {
                                    log.info("Cashier Info: type = virtual good, vg order = "
                                            + vgOrder.getId() + ", virtual good id = "
                                            + vgOrder.getItemId()
                                            + ", related pre coupon id = "
                                            + vg.getDetailId()
                                            + " does not exist, user = "
                                            + loginContext.getUserId());
                                    return ResponseEntity.ok(new ResultBean(null,
                                            ResCode.APP_AUTH_PARAMETERS_MISSING));
                                } else {
                                    title = StringUtils.isNotBlank(preCoupon.getTitle())
                                            ? preCoupon.getTitle() : preCoupon.getName();
                                    description = "数量 x " + vgOrder.getQuantity();
                                    product.setTitle(StringUtils.isNotBlank(preCoupon.getTitle())
                                            ? preCoupon.getTitle() : preCoupon.getName());
                                }
                            } else if (vgOrder.getCategory()
                                    .equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
                                title = StringUtils.isNotBlank(vg.getProductNameCn())
                                        ? vg.getProductNameCn() : vg.getProductName();
                                product.setTitle(
                                        StringUtils.isNotBlank(vg.getProductNameCn()) ?
                                                vg.getProductNameCn() :
                                                vg.getProductName());
                            }

                            totalAmount =
                                    vg.getPrice().multiply(BigDecimal.valueOf(vgOrder.getQuantity()));
                            if (vg.getValue() != null
                                    && vg.getValue().compareTo(BigDecimal.ZERO) >= 0
                                    && vg.getValue().compareTo(vg.getPrice()) > 0) {
                                originalAmount =
                                        vg.getValue()
                                                .multiply(BigDecimal.valueOf(vgOrder.getQuantity()));
                            }
                            currency = vg.getCurrency();
                            product.setAmount(vg.getPrice());
                            product.setCurrency(vg.getCurrency());
                            product.setCount(vgOrder.getQuantity());
                            products.add(product);
                            gateways = gatewayService.getGateways(
                                    loginContext,
                                    vg.getWalletId(), "online", InApp.YES.getId());
                        }
                    } else if (vgOrder.getCategory().equals
                            (VirtualGoodsEnum.TICKET.getCode())
                            || vgOrder.getCategory().equals
                            (VirtualGoodsEnum.MALL.getCode())
                            || vgOrder.getCategory().equals
                            (VirtualGoodsEnum.INSURANCE.getCode())
                            || vgOrder.getCategory().equals
                            (VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
                            || vgOrder.getCategory().equals
                            (VirtualGoodsEnum.CLAW_CRANE.getCode())) {
                        VirtualGoodItemAndQuantity[] items =
                                gson.fromJson(
                                        vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
                        if (ArrayUtils.isEmpty(items)) {
                            log.info("Cashier Info: type = virtual good, vg order = "
                                    + vgOrder.getId() + ", virtual good ids = "
                                    + vgOrder.getItems() + " does not exist, user = "
                                    + loginContext.getUserId());
                            return ResponseEntity.ok(new ResultBean(null,
                                    ResCode.APP_AUTH_PARAMETERS_MISSING));
                        } else {
                            java.util.List<VirtualGoods> vgs =
                                    virtualGoodsMapper.findByIds(
                                            List.ofAll(Arrays.asList(items)).
                                                    map(VirtualGoodItemAndQuantity::getItemId).
                                                    toJavaList());

                            if (CollectionUtils.isEmpty(vgs)
                                    || vgs.size() != items.length) {
                                log.info("Cashier Info: type = virtual good, vg order = "
                                        + vgOrder.getId() + ", virtual good ids = "
                                        + vgOrder.getItems() + " does not exist, user = "
                                        + loginContext.getUserId());
                                return ResponseEntity.ok(new ResultBean(null,
                                        ResCode.APP_AUTH_PARAMETERS_MISSING));
                            }

                            totalAmount = BigDecimal.ZERO;
                            originalAmount = BigDecimal.ZERO;
                            java.util.List<String> descriptionList = new ArrayList<>();


                            if (vgOrder.getCategory().equals(VirtualGoodsEnum.
                                    TICKET.getCode())
                                    || vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.
                                    getCode())
                                    || vgOrder.getCategory().equals
                                    (VirtualGoodsEnum.INSURANCE.getCode())
                                    || vgOrder.getCategory().equals
                                    (VirtualGoodsEnum.CLAW_CRANE.getCode())) {
                                TicketsSnapshot snapshot =
                                        gson.fromJson(vgOrder.getSnapshot(),
                                                TicketsSnapshot.class);
                                if (snapshot == null) {
                                    log.info("Cashier Info: type = virtual good, vg order = "
                                            + vgOrder.getId() + ", virtual good ids = "
                                            + vgOrder.getItems() + " snapshot does not exist, "
                                            + "user = "
                                            + loginContext.getUserId());
                                    return ResponseEntity.ok(new ResultBean(null,
                                            ResCode.APP_AUTH_PARAMETERS_MISSING));
                                }

                                if (vgOrder.getCategory().equals
                                        (VirtualGoodsEnum.CLAW_CRANE.getCode())) {
                                    for (TicketSessionVO ticketSession : snapshot
                                            .getTicketSessions()) {
                                        int sessionValueCount = 0;
                                        for (TicketVO ticket : ticketSession.getTickets()) {
                                            int quantity =
                                                    List.ofAll(Arrays.asList(items))
                                                            .filter(
                                                                    i -> i.getItemId()
                                                                            .equals(ticket.getVirtualGoodId()))
                                                            .toJavaList().get(0)
                                                            .getQuantity();
                                            totalAmount =
                                                    totalAmount.add(
                                                            ticket.getPrice().multiply(
                                                                    BigDecimal.valueOf(quantity)));
                                            sessionValueCount += ticket.getValue().intValue();
                                        }

                                        AppCashierInfoProduct product =
                                                new AppCashierInfoProduct();
                                        product.setTitle(ticketSession.getTitle());
                                        product.setAmount(totalAmount);
                                        product.setCurrency(
                                                ticketSession.getTickets().get(0).getCurrency());
                                        product.setCount(sessionValueCount);
                                        products.add(product);
                                        descriptionList.add(ticketSession.getTitle() + " x "
                                                + sessionValueCount);
                                    }
                                } else {
                                    for (TicketSessionVO ticketSession : snapshot
                                            .getTicketSessions()) {
                                        for (TicketVO ticket : ticketSession.getTickets()) {
                                            int quantity =
                                                    List.ofAll(Arrays.asList(items))
                                                            .filter(
                                                                    i -> i.getItemId().
                                                                            equals(ticket.getVirtualGoodId()))
                                                            .toJavaList().get(0).getQuantity();
                                            totalAmount =
                                                    totalAmount.add(
                                                            ticket.getPrice().multiply(
                                                                    BigDecimal.valueOf(quantity)));
                                            if (ticket.getValue() != null
                                                    && ticket.getValue()
                                                    .compareTo(BigDecimal.ZERO) >= 0
                                                    && ticket.getValue()
                                                    .compareTo(ticket.getPrice()) > 0) {
                                                originalAmount =
                                                        originalAmount.add(
                                                                ticket.getValue()
                                                                        .multiply(
                                                                                BigDecimal.valueOf(quantity)));
                                            }
                                            AppCashierInfoProduct product =
                                                    new AppCashierInfoProduct();
                                            product.setTitle(ticketSession.getTitle() + " "
                                                    + ticket.getTitle());
                                            product.setAmount(ticket.getPrice());
                                            product.setCurrency(ticket.getCurrency());
                                            product.setCount(quantity);
                                            products.add(product);
                                            descriptionList.add(ticketSession.getTitle() + " "
                                                    + ticket.getTitle() + " x " + quantity);
                                        }
                                    }
                                }


                                if (StringUtils.isNotBlank(request.getBusinessName())) {
                                    title = request.getBusinessName();
                                } else {
                                    Business business =
                                            businessMapper.getFirstBusinessByWalletId(
                                                    vgs.get(0).getWalletId());
                                    title = StringUtils.isNotBlank(business.getBusinessNameCN())
                                            ? business.getBusinessNameCN() :
                                            business.getBusinessName();
                                }

                                // 如果是商城订单，返回运费信息
                                if (vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())) {
                                    if (snapshot.getContact() == null) {
                                        log.error("Cashier Info: contact info is null");
                                        return ResponseEntity.ok(new ResultBean(null,
                                                ResCode.FAIL));
                                    } else if (snapshot.getContact().getDeliveryMethod() == null) {
                                        snapshot.getContact()
                                                .setDeliveryMethod(AppDeliveryMethod.DELIVERY.getCode());
                                    }
                                    if (snapshot.getContact().getDeliveryMethod()
                                            .equals(AppDeliveryMethod.DELIVERY.getCode())) {
                                        if (vgOrder.getShippingFee() != null
                                                && vgOrder.getShippingFee()
                                                .compareTo(BigDecimal.ZERO) > 0) {
                                            shippingFee = vgOrder.getShippingFee();
                                            totalAmount =
                                                    totalAmount.add(vgOrder.getShippingFee());
                                            descriptionList
                                                    .add("含邮费: " + vgOrder.getShippingFee()
                                                            .setScale(2, RoundingMode.HALF_UP).toString());
                                            shippingFeeHint = "邮费" + vgOrder.getShippingFee()
                                                    .setScale(2, RoundingMode.HALF_UP) + "不参与优惠";
                                        }
                                    }

                                }
                            } else if (vgOrder.getCategory().equals
                                    (VirtualGoodsEnum.MOVIE_VOUCHER.getCode())) {
                                VirtualGoods[] snapshot =
                                        gson.fromJson(vgOrder.getSnapshot(),
                                                VirtualGoods[].class);
                                if (ArrayUtils.isEmpty(snapshot)) {
                                    log.info("Cashier Info: type = virtual good, vg order = "
                                            + vgOrder.getId() + ", virtual good ids = "
                                            + vgOrder.getItems() + " snapshot does not exist, "
                                            + "user = "
                                            + loginContext.getUserId());
                                    return ResponseEntity.ok(new ResultBean(null,
                                            ResCode.APP_AUTH_PARAMETERS_MISSING));
                                }
                                for (VirtualGoods vg : snapshot) {
                                    int quantity =
                                            List.ofAll(Arrays.asList(items))
                                                    .filter(i -> i.getItemId().equals(vg.getId()))
                                                    .toJavaList().get(0).getQuantity();
                                    totalAmount =
                                            totalAmount.add(
                                                    vg.getPrice().multiply(
                                                            BigDecimal.valueOf(quantity)));
                                    if (vg.getValue() != null
                                            && vg.getValue().compareTo(BigDecimal.ZERO) >= 0
                                            && vg.getValue().compareTo(vg.getPrice()) > 0) {
                                        originalAmount =
                                                originalAmount.add(
                                                        vg.getValue().multiply(
                                                                BigDecimal.valueOf(quantity)));
                                    }
                                    AppCashierInfoProduct product = new AppCashierInfoProduct();
                                    product.setTitle(StringUtils.isNotBlank(vg.getProductNameCn()) ?
                                            vg.getProductNameCn() :
                                            vg.getProductName());
                                    product.setAmount(vg.getPrice());
                                    product.setCurrency(vg.getCurrency());
                                    product.setCount(quantity);
                                    products.add(product);
                                    descriptionList.add((StringUtils.isNotBlank(vg.getProductNameCn())
                                            ? vg.getProductNameCn() : vg.getProductName()) + " x "
                                            + quantity);
                                }

                                if (StringUtils.isNotBlank(snapshot[0].getCompany())) {
                                    title = snapshot[0].getCompany() + "电影抵用券";
                                } else {
                                    title = "电影抵用券";
                                }
                            }

                            description = String.join("\n", descriptionList);
                            if (originalAmount != null
                                    && originalAmount.compareTo(totalAmount) <= 0) {
                                originalAmount = null;
                            }
                            gateways = gatewayService.getGateways(
                                    loginContext,
                                    vgs.get(0).getWalletId(), "online", InApp.YES.getId());
                        }
                    }
                }

                // 金额为0.001时按0处理
                if (totalAmount != null && totalAmount.compareTo(BigDecimal.valueOf(0.001)) == 0) {
                    totalAmount = BigDecimal.ZERO;
                }

                // 版本2才返回对应的优惠券信息
                if (request.getVersion() != null && request.getVersion() == 2
                        && !vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
                    Integer vgId = null;
                    if (vgOrder.getItemId() != null) {
                        vgId = vgOrder.getItemId();
                    } else if (StringUtils.isNotBlank(vgOrder.getItems())) {
                        VirtualGoodItemAndQuantity[] items = new Gson()
                                .fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
                        if (ArrayUtils.isNotEmpty(items)) {
                            vgId = items[0].getItemId();
                        }
                    }

                    if (vgId != null) {
                        VirtualGoods vg = virtualGoodsMapper.findOne(vgId);
                        if (vg != null) {
                            newCoupons =
                                    getNewCoupons(loginContext, httpServletRequest,
                                            vg.getWalletId());
                        }
                    }
                }
            } else if (request.getType().equals("static")) {
                OrgWallet targetWallet =
                        orgWalletMapper.getOrgWalletByCode(request.getWalletId());
                if (targetWallet == null) {
                    log.error("Cashier Info: type = invoice, invoice order = "
                            + request.getOrderId() + " does not exist, user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_AUTH_PARAMETERS_MISSING));
                } else {
                    totalAmount = BigDecimal.valueOf(request.getAmount());
                    title = targetWallet.getAccountName();
                    if (StringUtils.isNotBlank(request.getNotes())) {
                        description = request.getNotes();
                    }
                    currency =
                            CurrencyType.getEnum(targetWallet.getCurrency()).getDescEng();
                    gateways =
                            gatewayService.getGateways(
                                    loginContext,
                                    targetWallet.getAccountCode(), "offline", InApp.YES.getId());
                    if (CollectionUtils.isNotEmpty(gateways)) {
                        gateways = List.ofAll(gateways).
                                filter(it -> it.getId() != PaymentType.POLIPAY.getCode()).
                                toJavaList();
                    }
                    // 版本2才返回对应的优惠券信息
                    if (request.getVersion() != null && request.getVersion() == 2) {
                        newCoupons =
                                getNewCoupons(loginContext, httpServletRequest,
                                        targetWallet.getAccountCode());
                    }
                }
            } else if (request.getType().equals("invoice")) {
                Invoice order = invoiceMapper.findOne(request.getOrderId());
                if (order == null) {
                    log.error("Cashier Info: type = invoice, invoice order = "
                            + request.getOrderId() + " does not exist, user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_AUTH_PARAMETERS_MISSING));
                } else if (!order.getStatus().equals(InvoiceStatusEnum.SENT.getCode())) {
                    log.error("Cashier Info: type = invoice, invoice order = "
                            + request.getOrderId() + " status not sent(0), user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_MALL_ORDER_STATUS_ERROR));
                } else {
                    title = order.getWalletName();
                    totalAmount = order.getAmount();
                    currency = CurrencyType.getEnum(order.getCurrency())
                            .getDescEng();
                    gateways =
                            gatewayService.getGateways(
                                    loginContext,
                                    order.getWalletCode(), "offline", InApp.YES.getId());
                }
            } else if (request.getType().equals("fx")) {
                RemittanceDO order = remittanceMapper.findById(request.getOrderId());
                if (order == null || !order.getUserId().equals(loginContext.getUserId())) {
                    log.info("Cashier Info: type = fx, fx order = "
                            + request.getOrderId() + " not exists, user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_AUTH_PARAMETERS_MISSING));
                } else if (!order.getStatus().equals(RemittanceStatus.created.getCode())) {
                    log.info("Cashier Info: type = fx, fx order = "
                            + request.getOrderId() + " status not created(0), user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_MALL_ORDER_STATUS_ERROR));
                }

                RemittanceReceiverDO receiver =
                        remittanceReceiverService.getRemittanceReceiverDO(request.getReceiverId());
                if (receiver == null || !receiver.getUserId().equals(loginContext.getUserId())) {
                    log.info("Cashier Info: type = fx, fx receiverId = " + request.getReceiverId()
                            + " not exists, user = "
                            + loginContext.getUserId());
                    return ResponseEntity.ok(new ResultBean(null,
                            ResCode.APP_AUTH_PARAMETERS_MISSING));
                }
                log.info("Cashier Info: type = fx, fx receiver info = " + gson.toJson(receiver)
                        + ", user = "
                        + loginContext.getUserId());

                String branch = receiver.getProvince();
                if (!receiver.getCity().equals(receiver.getProvince())) {
                    branch += receiver.getCity();
                }
                if (!receiver.getTown().equals(receiver.getCity())) {
                    branch += receiver.getTown();
                }
                branch += " " + receiver.getBranchName();

                title = "国际汇款";
                description = receiver.getName() + " " + receiver.getAccountNumber()
                        + "\n" + receiver.getBankName() + " \n" + branch;
                totalAmount = order.getBuyAmount();
                currency = order.getBuyCurrency();
                needKyc = remittanceLimit.needKyc(loginContext.getUserId());
                gateways = gatewayService.getGateways(loginContext, REMITTANCE_RECEIVER_WALLET,
                        "online", InApp.YES.getId());
            }

            AppCashierInfoResponse<AppCouponResponse> response =
                    new AppCashierInfoResponse<>();
            response.setTitle(title);
            response.setDescription(description);
            response.setTotalAmount(totalAmount);
            response.setOriginalAmount(originalAmount);
            response.setCurrency(currency);
            response.setNeedKyc(needKyc);
            response.setProducts(products);
            response.setGateways(gateways);
            response.setNonce(Nounce.getNonce());
            response.setShippingFee(shippingFee);
            response.setShippingFeeHint(shippingFeeHint);
            if (request.getVersion() != null && request.getVersion() == 2) {
                response.setCoupons(newCoupons);
            }
            return ResponseEntity.ok(new ResultBean(response));
        } catch (Exception ex) {
            log.error("Cashier Info: type = " + request.getType() + ", message = "
                    + ex.getMessage() + ", ex = "
                    + String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace()))
                    .map(StackTraceElement::toString).toJavaList()));
            return ResponseEntity.ok(new ResultBean(null,
                    ResCode.FAIL));
        }
    }

}
