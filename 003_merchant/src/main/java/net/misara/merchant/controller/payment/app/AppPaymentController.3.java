package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import io.vavr.collection.List;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import net.misara.common.domain.AppDeliveryMethod;
import net.misara.common.domain.CouponIssuerEnum;
import net.misara.common.domain.CouponTypeEnum;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PreCouponTypeEnum;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.ResultBean;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.model.AppCouponDO;
import net.misara.common.model.AppCouponTakeDO;
import net.misara.common.model.AppPrizeApplicableWalletEstDO;
import net.misara.common.model.AppRaffleDO;
import net.misara.common.model.AppVoucherWalletEntryDO;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.PreCouponDO;
import net.misara.common.model.RemittanceDO;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.ImageUtils;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.app.request.AppPaymentSuccessRequest;
import net.misara.merchant.controller.payment.app.response.AppPaymentSuccessInfo;
import net.misara.merchant.controller.payment.app.response.AppPaymentSuccessResponse;
import net.misara.merchant.controller.payment.app.response.AppShareDataResponse;
import net.misara.merchant.controller.payment.app.response.VirtualGoodItemAndQuantity;
import net.misara.merchant.controller.ticket.response.TicketSessionVO;
import net.misara.merchant.controller.ticket.response.TicketVO;
import net.misara.merchant.controller.ticket.response.TicketsSnapshot;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.AppCouponMapper;
import net.misara.merchant.repository.AppRaffleMapper;
import net.misara.merchant.repository.AppVoucherWalletEntryMapper;
import net.misara.merchant.repository.BusinessMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PreCouponMapper;
import net.misara.merchant.repository.RemittanceMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;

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
    private TransactionOrderMapper transactionOrderMapper;

    @Autowired
    private OrgWalletMapper orgWalletMapper;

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
    private AppRaffleMapper appRaffleMapper;

    @Autowired
    private AppCouponMapper appCouponMapper;

    @Autowired
    private AppVoucherWalletEntryMapper appVoucherWalletEntryMapper;

    @Value("${spring.profiles.active}")
    private String profile;

    @PostMapping(value = "/org/app/payment/success")
    public ResponseEntity<?> paymentSuccess(@RequestBody(required = false) final AppPaymentSuccessRequest request,
                                            HttpServletRequest httpServletRequest) {
        try {
            Gson gson = new Gson();
            if (request == null) {
                log.info("PaymentSuccess: request is null");
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }
            if (StringUtils.isBlank(request.getTransactionId()) && StringUtils.isNotBlank(request.getOrderId())) {
                // Only the order id is given: take the transaction id from the paid virtual goods order
                VirtualGoodsOrder vgOrder = virtualGoodsOrderMapper.selectOneByOrderId(request.getOrderId());
                if (vgOrder == null || !StringUtils.isNotBlank(vgOrder.getTxnId())) {
                    log.info("PaymentSuccess: type or tnx id is empty, request = " + gson.toJson(request));
                    return ResponseEntity.ok(new ResultBean(null, ResCode.APP_MALL_ORDER_NOT_PAID));
                }
                request.setTransactionId(vgOrder.getTxnId());
                request.setType("virtual_good");
            }
            if (StringUtils.isBlank(request.getType()) || StringUtils.isBlank(request.getTransactionId())) {
                log.info("PaymentSuccess: type or tnx id is empty, request = " + gson.toJson(request));
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }
            TransactionOrder tnx = transactionOrderMapper.getTransactionOrderByOrderId(request.getTransactionId());
            if (tnx == null) {
                log.info("PaymentSuccess: tnx id = " + request.getTransactionId());
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }
            if (!tnx.getStatus().equals(TransactionStatus.success)) {
                log.info("PaymentSuccess: tnx id = " + request.getTransactionId() + ", tnx status is not success, user = " + tnx.getPayerId());
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_MALL_ORDER_NOT_PAID));
            }
            AppPaymentSuccessResponse response = new AppPaymentSuccessResponse();
            response.setInfo(new ArrayList<>());
            response.setTotalAmount(tnx.getAmount());
            String paymentMethod = "";
            if (tnx.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                paymentMethod = "余额支付";
            } else if (tnx.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                paymentMethod = "银行账户支付";
            } else if (tnx.getPaymentMethod().equalsIgnoreCase(PaymentType.ALIPAY.getFlag())) {
                paymentMethod = "支付宝支付";
            } else if (tnx.getPaymentMethod().equalsIgnoreCase(PaymentType.WECHAT.getFlag())) {
                paymentMethod = "微信支付";
            } else if (tnx.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                paymentMethod = "Polipay支付";
            }
            response.getInfo().add(new AppPaymentSuccessInfo("交易单号", request.getTransactionId(), "text", false));
            response.getInfo().add(new AppPaymentSuccessInfo("支付方式", paymentMethod, "text", false));
            response.getInfo().add(new AppPaymentSuccessInfo("交易时间", tnx.getCreateDate(), "date", false));
            if (request.getType().equals("virtual_good")) {
                VirtualGoodsOrder vgOrder = virtualGoodsOrderMapper.selectOne(tnx.getCustomerOrderId(), tnx.getPayerId());
                if (vgOrder == null) {
                    log.info("PaymentSuccess: tnx id = " + request.getTransactionId() + ", related vg order does not exist, user = " + tnx.getPayerId());
                    return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
                }
                if (vgOrder.getCategory().equals(VirtualGoodsEnum.DIGITAL_CODE.getCode())) {
                    response.setTitle("手机充值");
                    VirtualGoods vg = gson.fromJson(vgOrder.getSnapshot(), VirtualGoods.class);
                    if (vg != null) {
                        String product = "$" + vg.getValue() + " " + (StringUtils.isNotBlank(vg.getProductNameCn()) ? vg.getProductNameCn() : vg.getProductName()) + " 充值卡";
                        response.getInfo().add(new AppPaymentSuccessInfo("商品详情", product, "text", false));
                    }
                    response.setButtonText("查看充值码");
                    response.setButtonAction("latipaycustomer://epay/records");
                } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
                    VirtualGoods vg = gson.fromJson(vgOrder.getSnapshot(), VirtualGoods.class);
                    if (vg != null) {
                        response.setTitle(StringUtils.isNotBlank(vg.getProductNameCn()) ? vg.getProductNameCn() : vg.getProductName());
                        String product = StringUtils.isNotBlank(vg.getProductNameCn()) ? vg.getProductNameCn() : vg.getProductName();
                        response.getInfo().add(new AppPaymentSuccessInfo("商品详情", product, "text", false));
                    }
                    if (StringUtils.isNotBlank(vgOrder.getInfo())) {
                        AppCouponTakeDO couponTake = gson.fromJson(vgOrder.getInfo(), AppCouponTakeDO.class);
                        if (couponTake != null) {
                            AppCouponDO coupon = appCouponMapper.getCouponById(couponTake.getCouponId());
                            if (coupon != null) {
                                response.setButtonText("查看详情");
                                response.setButtonAction("latipaycustomer://mycoupons?couponType=" + coupon.getType() + "&valid=1");
                                response.setButtonActions(List.of("latipaycustomer://voucherWallet")
                                        .append("latipaycustomer://mycoupons?couponType=1,2&valid=1&title=折扣/抵用")
                                        .append("latipaycustomer://newcoupon?id=" + coupon.getId() + "&takeId=" + couponTake.getId()).toJavaList());
                            }
                        }
                    } else {
                        response.setButtonText("完成");
                        response.setButtonAction("");
                    }
                } else if (!vgOrder.getCategory().equals(VirtualGoodsEnum.PRE_COUPON.getCode()) && !vgOrder.getCategory().equals(VirtualGoodsEnum.GIFT_CARD.getCode())) {
                    if (vgOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())) {
                        VirtualGoods[] snapshot = gson.fromJson(vgOrder.getSnapshot(), VirtualGoods[].class);
                        String title = "";
                        if (StringUtils.isNotBlank(snapshot[0].getCompany())) {
                            title = snapshot[0].getCompany() + "电影抵用券";
                        } else {
                            title = "电影抵用券";
                        }
                        VirtualGoodItemAndQuantity[] items = gson.fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
                        java.util.List<String> descriptionList = new ArrayList<>();
                        BigDecimal originalAmount = BigDecimal.ZERO;
                        for (VirtualGoods vg : snapshot) {
                            int quantity = List.ofAll(Arrays.asList(items)).filter(i -> i.getItemId().equals(vg.getId())).toJavaList().get(0).getQuantity();
                            if (vg.getValue() != null && vg.getValue().compareTo(BigDecimal.ZERO) >= 0 && vg.getValue().compareTo(vg.getPrice()) > 0) {
                                originalAmount = originalAmount.add(vg.getValue().multiply(BigDecimal.valueOf(quantity)));
                            }
                            descriptionList.add((StringUtils.isNotBlank(vg.getProductNameCn()) ? vg.getProductNameCn() : vg.getProductName()) + " x " + quantity);
                        }
                        response.setTitle(title);
                        response.getInfo().add(new AppPaymentSuccessInfo("商品详情", String.join("\n", descriptionList), "text", false));
                        response.setButtonText("查看观影抵用券");
                        response.setButtonAction("latipaycustomer://movie/records");
                    } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode()) ||
                            vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode()) ||
                            vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode()) ||
                            vgOrder.getCategory().equals(VirtualGoodsEnum.CLAW_CRANE.getCode())) {
                        VirtualGoodItemAndQuantity[] items = gson.fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
                        if (ArrayUtils.isNotEmpty(items)) {
                            java.util.List<VirtualGoods> vgs = virtualGoodsMapper.findByIds(List.ofAll(Arrays.asList(items)).map(VirtualGoodItemAndQuantity::getItemId).toJavaList());
                            if (CollectionUtils.isNotEmpty(vgs)) {
                                Business business = businessMapper.getFirstBusinessByWalletId(vgs.get(0).getWalletId());
                                response.setTitle(StringUtils.isNotBlank(business.getBusinessNameCN()) ? business.getBusinessNameCN() : business.getBusinessName());
                                TicketsSnapshot snapshot = gson.fromJson(vgOrder.getSnapshot(), TicketsSnapshot.class);
                                if (snapshot != null) {
                                    java.util.List<String> descriptionList = new ArrayList<>();
                                    if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode()) ||
                                            vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode()) ||
                                            vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())) {
                                        for (TicketSessionVO ticketSession : snapshot.getTicketSessions()) {
                                            for (TicketVO ticket : ticketSession.getTickets()) {
                                                int quantity = List.ofAll(Arrays.asList(items)).filter(i -> i.getItemId().equals(ticket.getVirtualGoodId())).toJavaList().get(0).getQuantity();
                                                descriptionList.add(ticketSession.getTitle() + " " + ticket.getTitle() + " x " + quantity);
                                            }
                                        }
                                        if (vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode()) && snapshot.getContact() != null) {
                                            if (snapshot.getContact().getDeliveryMethod() == null) {
                                                snapshot.getContact().setDeliveryMethod(AppDeliveryMethod.DELIVERY.getCode());
                                            }
                                            if (snapshot.getContact().getDeliveryMethod().equals(AppDeliveryMethod.DELIVERY.getCode()) && vgOrder.getShippingFee() != null && vgOrder.getShippingFee().compareTo(BigDecimal.ZERO) > 0) {
                                                descriptionList.add("含邮费: " + vgOrder.getShippingFee().setScale(2, RoundingMode.HALF_UP).toString());
                                            }
                                        }
                                    } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.CLAW_CRANE.getCode())) {
                                        for (TicketSessionVO ticketSession : snapshot.getTicketSessions()) {
                                            int sessionValueCount = 0;
                                            for (TicketVO ticket : ticketSession.getTickets()) {
                                                sessionValueCount += ticket.getValue().intValue();
                                            }
                                            descriptionList.add(ticketSession.getTitle() + " x " + sessionValueCount);
                                        }
                                    }
                                    response.getInfo().add(new AppPaymentSuccessInfo("商品详情", String.join("\n", descriptionList), "text", false));
                                }
                            }
                        }
                        if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())) {
                            response.setButtonText("查看票据");
                            response.setButtonAction("latipaycustomer://orders?title=景点门票&category=" + vgOrder.getCategory());
                        } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())) {
                            response.setButtonText("查看订单");
                            response.setButtonAction("latipaycustomer://orders?title=其他商品&category=" + vgOrder.getCategory());
                        } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())) {
                            response.setButtonText("查看保单");
                            response.setButtonAction("latipaycustomer://orders?title=保险&category=" + vgOrder.getCategory());
                        } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.CLAW_CRANE.getCode())) {
                            response.setButtonText("继续玩");
                            response.setButtonAction("");
                        }
                    }
                } else {
                    // 次卡/礼品卡
                    VirtualGoods vg = virtualGoodsMapper.findOne(vgOrder.getItemId());
                    if (vg != null) {
                        PreCouponDO preCoupon = preCouponMapper.selectById(vg.getDetailId());
                        if (preCoupon != null) {
                            response.setTitle(StringUtils.isNotBlank(preCoupon.getTitle()) ? preCoupon.getTitle() : preCoupon.getName());
                            if (preCoupon.getType().equals(PreCouponTypeEnum.PRE_COUPON.getCode())) {
                                String preCouponListAction = "latipaycustomer://myredeems?category=2&valid=1";
                                java.util.List<AppVoucherWalletEntryDO> voucherWalletPreCouponEntries = appVoucherWalletEntryMapper.getListStartWithAction(preCouponListAction);
                                if (CollectionUtils.isNotEmpty(voucherWalletPreCouponEntries)) {
                                    response.setButtonAction(preCouponListAction + "&title=" + voucherWalletPreCouponEntries.get(0).getTitle());
                                } else {
                                    response.setButtonAction(preCouponListAction + "&title=已购套餐");
                                }
                                response.setButtonText("查看已购套餐");
                                response.setButtonActions(List.of("latipaycustomer://voucherWallet")
                                        .append(response.getButtonAction()).toJavaList());
                            } else if (preCoupon.getType().equals(PreCouponTypeEnum.PRE_COUPON_MULTIPLE.getCode())) {
                                response.setButtonText("查看次卡");
                                response.setButtonAction("latipaycustomer://redeemcards");
                            } else if (preCoupon.getType().equals(PreCouponTypeEnum.GIFT_CARD.getCode())) {
                                response.setButtonText("查看礼品卡");
                                response.setButtonAction("latipaycustomer://giftcard/records");
                            }
                        }
                        response.getInfo().add(new AppPaymentSuccessInfo("商品详情", "数量 x " + vgOrder.getQuantity(), "text", false));
                    }
                }
                if (!vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
                    java.util.List<AppCouponTakeDO> couponTakes = appCouponMapper.getUsedCouponTakesByUserIdAndTransactionId(tnx.getPayerId(), request.getTransactionId());
                    java.util.List<AppCouponDO> coupons = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(couponTakes)) {
                        response.setOriginalAmount(List.ofAll(couponTakes).map(AppCouponTakeDO::getPrice).max().getOrElse(response.getTotalAmount()));
                        if (response.getOriginalAmount() != null && vgOrder.getShippingFee() != null && vgOrder.getShippingFee().compareTo(BigDecimal.ZERO) > 0) {
                            response.setOriginalAmount(response.getOriginalAmount().add(vgOrder.getShippingFee()));
                        }
                        for (AppCouponTakeDO couponTake : couponTakes) {
                            AppCouponDO coupon = appCouponMapper.getCouponById(couponTake.getCouponId());
                            if (coupon != null) {
                                coupons.add(coupon);
                            }
                        }
                    }
                    for (AppCouponDO coupon : List.ofAll(coupons).sortBy(AppCouponDO::getIssuer).reverse()) {
                        String infoTitle = CouponIssuerEnum.MERCHANT.getCode() == coupon.getIssuer().intValue() ? "商家优惠" : "其他优惠";
                        if (coupon.getType().equals(CouponTypeEnum.DISCOUNT.getCode())) {
                            response.getInfo().add(new AppPaymentSuccessInfo(infoTitle, "$ " + coupon.getDiscountAmount().setScale(2, RoundingMode.HALF_UP) + " 立减", "text", true));
                        } else if (coupon.getType().equals(CouponTypeEnum.PERCENT_OFF.getCode())) {
                            response.getInfo().add(new AppPaymentSuccessInfo(infoTitle, coupon.getDiscountRate().multiply(BigDecimal.valueOf(100L)).intValue() + "% OFF", "text", true));
                        }
                    }
                }
            } else if (request.getType().equals("static")) {
                OrgWallet targetWallet = orgWalletMapper.getOrgWalletByCode(tnx.getAccountCode());
                response.setTitle(targetWallet.getAccountName());
                if (request.getVersion() != null && request.getVersion() == 2) {
                    java.util.List<AppCouponTakeDO> couponTakes = appCouponMapper.getUsedCouponTakesByUserIdAndTransactionId(tnx.getPayerId(), request.getTransactionId());
                    java.util.List<AppCouponDO> coupons = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(couponTakes)) {
                        response.setOriginalAmount(List.ofAll(couponTakes).map(AppCouponTakeDO::getPrice).max().getOrElse(response.getTotalAmount()));
                        for (AppCouponTakeDO couponTake : couponTakes) {
                            AppCouponDO coupon = appCouponMapper.getCouponById(couponTake.getCouponId());
                            if (coupon != null) {
                                coupons.add(coupon);
                            }
                        }
                    }
                    for (AppCouponDO coupon : List.ofAll(coupons).sortBy(AppCouponDO::getIssuer).reverse()) {
                        String infoTitle = CouponIssuerEnum.MERCHANT.getCode() == coupon.getIssuer().intValue() ? "商家优惠" : "其他优惠";
                        if (coupon.getType().equals(CouponTypeEnum.DISCOUNT.getCode())) {
                            response.getInfo().add(new AppPaymentSuccessInfo(infoTitle, "$ " + coupon.getDiscountAmount().setScale(2, RoundingMode.HALF_UP) + " 立减", "text", true));
                        } else if (coupon.getType().equals(CouponTypeEnum.PERCENT_OFF.getCode())) {
                            response.getInfo().add(new AppPaymentSuccessInfo(infoTitle, coupon.getDiscountRate().multiply(BigDecimal.valueOf(100L)).intValue() + "% OFF", "text", true));
                        }
                    }
                }
                if (StringUtils.isNotBlank(tnx.getCustomerOrderId())) {
                    response.getInfo().add(new AppPaymentSuccessInfo("备注", tnx.getCustomerOrderId(), "text", false));
                }
                Business business = businessMapper.getFirstBusinessByWalletId(tnx.getAccountCode());
                final String host = profile.equals("prod") ? "https://m.payments.example" : "https://m-staging.payments.example";
                if (business != null) {
                    response.setShareData(AppShareDataResponse.builder()
                            .title("@你 \"钱多多APP X " + (StringUtils.isNotBlank(business.getBusinessNameCN()) ? business.getBusinessNameCN() : business.getBusinessName()) + "\"")
                            .message("")
                            .link(host + "/business/" + business.getId())
                            .type("business")
                            .id(String.valueOf(business.getId()))
                            .shareToSession(false)
                            .shareToTimeLine(true)
                            .image(StringUtils.isNotBlank(business.getLogo()) ? ImageUtils.getBase64ImageData(business.getLogo()) : null)
                            .build());
                }
                AppRaffleDO raffle = appRaffleMapper.getFirstEnabledRaffleByMinAmountAndDate(tnx.getAmount(), UTCTime.getUTCTime());
                if (raffle != null) {
                    java.util.List<AppPrizeApplicableWalletEstDO> raffleWallets = appRaffleMapper.getApplicableEstWalletsByRaffleId(raffle.getId());
                    if (CollectionUtils.isNotEmpty(raffleWallets) && List.ofAll(raffleWallets).map(AppPrizeApplicableWalletEstDO::getWalletId).toJavaList().contains(tnx.getAccountCode())) {
                        response.setRaffle(raffle);
                    }
                }
                response.setButtonText("完成");
                response.setButtonAction("");
            } else if (request.getType().equals("invoice")) {
                Invoice invoice = invoiceMapper.findOne(tnx.getCustomerOrderId());
                response.setTitle(invoice.getWalletName());
                response.setButtonText("完成");
                response.setButtonAction("");
            } else if (request.getType().equals("fx")) {
                RemittanceDO remittance = remittanceMapper.findByTxnIdAndUserId(request.getTransactionId(), tnx.getPayerId());
                if (remittance != null) {
                    for (AppPaymentSuccessInfo appPaymentSuccessInfo : response.getInfo()) {
                        if (appPaymentSuccessInfo.getName().equals("交易单号")) {
                            appPaymentSuccessInfo.setValue(remittance.getId());
                        }
                    }
                    if (StringUtils.isNotBlank(remittance.getNotes())) {
                        response.getInfo().add(new AppPaymentSuccessInfo("备注", remittance.getNotes(), "text", false));
                    }
                }
                response.setTitle("国际汇款");
                response.setButtonText("完成");
                response.setButtonAction("");
            }
            return ResponseEntity.ok(new ResultBean(response));
        } catch (Exception ex) {
            log.error("PaymentSuccess: message = " + ex.getMessage() + ", ex = " + String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
        }
        return ResponseEntity.ok(new ResultBean(null, ResCode.FAIL));
    }

}
