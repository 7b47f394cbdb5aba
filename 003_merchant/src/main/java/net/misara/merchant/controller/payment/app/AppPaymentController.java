/*
 * Handles the consumer app's payment flow for one logged-in user: cashierInfo prices a virtual
 * goods order, static QR amount, invoice or remittance and lists gateways and coupons;
 * goodsTransfer, appPayForStatic and remittanceTransfer check the payment password, wallets,
 * organisation type and permissions, then hand the payment to AppPaymentService through the payBy
 * helpers; paymentSuccess rebuilds a receipt from the finished transaction. checkWallet,
 * checkPaymentMethod and checkEwalletPermission hold the wallet, gateway and e-wallet permission
 * rules those handlers share. A separate group, gated by the injected account and password, writes
 * direct-debit bank files, creates small random verification debits and settles them from the
 * bank's XML report through bnzNotify, which selects orders by the file name bankFileOrder passed
 * to updateBNZTimeByTransferOrderList. Failures are reported as result codes inside HTTP 200
 * responses.
 */
package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import net.misara.common.controller.event.UserVerifyBankAccount;
import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.AppDeliveryMethod;
import net.misara.common.domain.CouponIssuerEnum;
import net.misara.common.domain.CouponTypeEnum;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.InvoiceStatusEnum;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.PagingResultBean;
import net.misara.common.domain.PaymentHostedType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.PermissionEnum;
import net.misara.common.domain.PreCouponTypeEnum;
import net.misara.common.domain.RemittanceStatus;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.ResultBean;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.domain.VirtualGoodsEnum;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.common.model.AppCouponDO;
import net.misara.common.model.AppCouponTakeDO;
import net.misara.common.model.AppPrizeApplicableWalletEstDO;
import net.misara.common.model.AppRaffleDO;
import net.misara.common.model.AppVoucherWalletEntryDO;
import net.misara.common.model.EntityBase;
import net.misara.common.model.Invoice;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.PreCouponDO;
import net.misara.common.model.RemittanceDO;
import net.misara.common.model.RemittanceReceiverDO;
import net.misara.common.model.TransactionOrder;
import net.misara.common.remittance.RemittanceLimit;
import net.misara.common.remittance.RemittanceReceiverService;
import net.misara.common.repository.Configuration;
import net.misara.common.repository.ConfigurationMapper;
import net.misara.common.util.FinancialUtils;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.ImageUtils;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.Nounce;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.organisation.responsebody.ResponseContactsBody;
import net.misara.merchant.controller.payment.app.request.APPVerifyRequest;
import net.misara.merchant.controller.payment.app.request.AppBankFileRequest;
import net.misara.merchant.controller.payment.app.request.AppCashierInfoRequest;
import net.misara.merchant.controller.payment.app.request.AppDDVerifyConfirmRequest;
import net.misara.merchant.controller.payment.app.request.AppDDVerifyRequest;
import net.misara.merchant.controller.payment.app.request.AppGoodsTransferRequest;
import net.misara.merchant.controller.payment.app.request.AppMobileMD5Request;
import net.misara.merchant.controller.payment.app.request.AppPaymentSuccessRequest;
import net.misara.merchant.controller.payment.app.request.AppRemittanceRequest;
import net.misara.merchant.controller.payment.app.request.AppStaticPayRequest;
import net.misara.merchant.controller.payment.app.request.AppTopUpRequest;
import net.misara.merchant.controller.payment.app.request.AppTransferRequest;
import net.misara.merchant.controller.payment.app.response.APPVerifyResponse;
import net.misara.merchant.controller.payment.app.response.AppBankFileResponse;
import net.misara.merchant.controller.payment.app.response.AppCashierInfoGateway;
import net.misara.merchant.controller.payment.app.response.AppCashierInfoProduct;
import net.misara.merchant.controller.payment.app.response.AppCashierInfoResponse;
import net.misara.merchant.controller.payment.app.response.AppCouponResponse;
import net.misara.merchant.controller.payment.app.response.AppDDVerifyResponse;
import net.misara.merchant.controller.payment.app.response.AppMobileMD5Response;
import net.misara.merchant.controller.payment.app.response.AppPaymentSuccessInfo;
import net.misara.merchant.controller.payment.app.response.AppPaymentSuccessResponse;
import net.misara.merchant.controller.payment.app.response.AppShareDataResponse;
import net.misara.merchant.controller.payment.app.response.AppTopUpResponse;
import net.misara.merchant.controller.payment.app.response.ReCaptchaV3VerifyResponse;
import net.misara.merchant.controller.payment.app.response.VirtualGoodItemAndQuantity;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletWithOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.bnz.RequestBNZBody;
import net.misara.merchant.controller.payment.pay.impl.bnz.RequestBNZFileBody;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;
import net.misara.merchant.controller.ticket.response.TicketSessionVO;
import net.misara.merchant.controller.ticket.response.TicketVO;
import net.misara.merchant.controller.ticket.response.TicketsSnapshot;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.Customer;
import net.misara.merchant.model.DDRequest;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.model.VirtualGoods;
import net.misara.merchant.model.VirtualGoodsOrder;
import net.misara.merchant.repository.AppCouponMapper;
import net.misara.merchant.repository.AppRaffleMapper;
import net.misara.merchant.repository.AppVoucherWalletEntryMapper;
import net.misara.merchant.repository.BusinessMapper;
import net.misara.merchant.repository.CustomerMapper;
import net.misara.merchant.repository.InvoiceMapper;
import net.misara.merchant.repository.OrgWalletMapper;
import net.misara.merchant.repository.PreCouponMapper;
import net.misara.merchant.repository.RemittanceMapper;
import net.misara.merchant.repository.StaticQrCodeMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.repository.VirtualGoodsMapper;
import net.misara.merchant.repository.VirtualGoodsOrderMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.AppVoucherService;
import net.misara.merchant.service.AsyncService;
import net.misara.merchant.service.CFGTokenService;
import net.misara.merchant.service.CfgFxService;
import net.misara.merchant.service.EPayService;
import net.misara.merchant.service.GatewayService;
import net.misara.merchant.service.IEWalletPermissionModule;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.IPermissionModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.PricingService;
import net.misara.merchant.service.impl.EventRegisterModule;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.xml.sax.SAXException;

/**
 * App for wallet to wallet payment.
 *
 * As a RestController, handler return values are written to the response body rather than resolved
 * as view names.
 */
@RestController
public class AppPaymentController {

    private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

    @Value("${payment.unverified.merchant.exceed.limitation.url}")
    private String exceedLimitationUrl;
    /**
     * Paid-amount cap for merchants whose organisation status is not Active; getExceedInfo parses
     * it with new BigDecimal on each call, so it must be a plain decimal string.
     */
    @Value("${payment.unverified.merchant.limit.amount}")
    private String paidAmountLimit;
    /**
     * Paid-count cap for the same merchants; parsed with Integer.parseInt, and a merchant whose
     * successful payment count already equals it is treated as over the limit.
     */
    @Value("${payment.unverified.merchant.limit.count}")
    private String paidCountLimit;

    @Autowired
    private IOrganisationModule organisationModule;
    @Autowired
    private IGateWayDataModule gateWayDataModule;
    /**
     * Carries out the actual payments and top-ups once this controller's checks pass; the payBy
     * helpers below forward to it.
     */
    @Autowired
    private AppPaymentService appPaymentService;
    @Autowired
    private ConfigurationMapper configurationMapper;
    @Autowired
    private IUserDataModule userDataModule;
    @Autowired
    private TransactionOrderMapper transactionOrderMapper;
    @Autowired
    private OrgWalletMapper orgWalletMapper;
    /**
     * Source of the gateway lists on the cashier sheets, queried by wallet code, channel (online
     * or offline) and the in-app flag.
     */
    @Autowired
    private GatewayService gatewayService;
    @Autowired
    private IPermissionModule permissionModule;

    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    @Autowired
    private VirtualGoodsMapper virtualGoodsMapper;

    /**
     * Per-user and per-method permission checks for organisations of merchant type EWALLET; other
     * organisations go through permissionModule instead.
     */
    @Autowired
    private IEWalletPermissionModule eWalletPermissionModule;

    /**
     * Receives USER_POST_PUSH, PREPAID_ORDER and bank-account binding events, each as a JSON
     * string.
     */
    @Autowired
    private EventRegisterModule eventRegisterModule;

    /**
     * Holds payee contacts, the POLIPAY remittance transaction links and the auto-increment
     * counters used for order ids.
     */
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private EPayService ePayService;

    @Autowired
    private CfgFxService cfgFxService;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private RemittanceMapper remittanceMapper;

    @Autowired
    private BusinessMapper businessMapper;

    @Autowired
    private InvoiceMapper invoiceMapper;

    @Autowired
    private CustomerMapper customerMapper;

    @Autowired
    private PreCouponMapper preCouponMapper;

    @Autowired
    private CFGTokenService cfgTokenService;

    @Autowired
    private AsyncService asyncService;

    @Autowired
    private AppVoucherService appVoucherService;

    @Autowired
    private PricingService pricingService;

    @Autowired
    private AppRaffleMapper appRaffleMapper;

    @Autowired
    private AppCouponMapper appCouponMapper;

    @Autowired
    private AppVoucherWalletEntryMapper appVoucherWalletEntryMapper;

    @Autowired
    private StaticQrCodeMapper staticQrCodeMapper;

    /**
     * Tells the fx cashier whether the user must pass identity checks before remitting.
     */
    @Autowired
    private RemittanceLimit remittanceLimit;

    /**
     * Loads saved remittance receivers; both the fx cashier and remittanceTransfer require the
     * receiver to belong to the caller.
     */
    @Autowired
    private RemittanceReceiverService remittanceReceiverService;

    /**
     * Values written into generated bank files: BNZ_CODE_NO and BNZ_ACCOUNT_NO go into the header
     * line and BNZ_ACCESS_NO prefixes each file name.
     */
    @Value("${bnz.account.no}")
    private String BNZ_ACCOUNT_NO;
    @Value("${bnz.code.no}")
    private String BNZ_CODE_NO;
    @Value("${bnz.access.no}")
    private String BNZ_ACCESS_NO;

    /**
     * Shared credentials for the bank-file and account-verification methods; each compares the
     * request's account and password with these by exact String.equals before doing any work.
     */
    @Value("${inner.account}")
    private String account;
    @Value("${inner.password}")
    private String password;

    /**
     * Environment tag mixed into the order ids made by generateOrderId and generateDDOrderId.
     */
    @Value("${system.env}")
    private String SYSTEM_ENV;

    /**
     * Payee of both remittance payment branches and the wallet whose online gateways the fx
     * cashier offers.
     */
    @Value("${remittance.receiver.wallet}")
    private String REMITTANCE_RECEIVER_WALLET; // Misara remittance wallet

    @Value("${remittance.receiver.id}")
    private String REMITTANCE_RECEIVER_ID; // user code of the admin of the remittance wallet's organisation (the POLi payee)


    /**
     * Callback URL placed on each direct-debit verification request built in bankVerifyAccount.
     */
    @Value("${cfg.callback_url}")
    private String CFG_CALLBACK_URL;


    @Value("${app.coupons.url}")
    private String APP_COUPONS_URL;

    /**
     * Base address of the coupon service; getNewCoupons appends a slash and the merchant wallet
     * id.
     */
    @Value("${app.coupons.url.new}")
    private String APP_COUPONS_URL_NEW;

    @Value("${app.coupons.universalWalletId}")
    private String APP_COUPONS_UNIVERSAL_WALLET_ID;


    /**
     * Comma-separated active Spring profiles; paymentSuccess picks the production share host when
     * any trimmed entry is exactly prod, else the staging host.
     */
    @Value("${spring.profiles.active}")
    private String profile;

    /**
     * GET /trigger-dd makes cfgTokenService rescan its pending requests; the handler returns void,
     * so the caller gets an empty 200 response.
     */
    @RequestMapping(value = "/trigger-dd", method = RequestMethod.GET)
    public void triggerDDSend(){
        cfgTokenService.rescanRequest();
    }

    /**
     * Secret sent with each reCAPTCHA siteverify call in verifyReCaptchaV3; it is replaced by
     * asterisks before the request URL is logged.
     */
    @Value("${google.recaptcha.secret}")
    private String reCaptchaSecret;

    /**
     * Builds the cashier sheet for one payable item chosen by request type: a virtual goods order,
     * a static QR amount, an invoice or an fx remittance. Input checks run first and every
     * rejection is a result code in a 200 response; then one branch fills title, description,
     * totals, currency, products and gateways, which are copied into an AppCashierInfoResponse
     * with a fresh nonce. Coupons are fetched and returned only for version 2.
     */
    @PostMapping("/org/app/payment/cashier")
    public ResponseEntity<?> cashierInfo(@RequestBody(required = false) AppCashierInfoRequest request,
                                         HttpServletRequest httpServletRequest) {
        try {
            // The only accepted type values; a blank or unknown type is rejected before any
            // lookup.
            String[] supportedTypes = {"static", "virtual_good", "invoice", "fx"};

            // The context comes from LoginContextHolder; without it there is no user id for the
            // ownership checks and gateway lookups below, so the request is refused.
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
                // A static payment needs the target wallet code and a positive amount; zero or a
                // negative amount counts as missing.
                log.info("Cashier Info: type = static, walletId or amount is invalid, user = "
                        + loginContext.getUserId());
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            } else if ((request.getType().equals("virtual_good")
                    || request.getType().equals("invoice")
                    || request.getType().equals("fx"))
                    && StringUtils.isBlank(request.getOrderId())) {
                // virtual_good, invoice and fx look their item up by orderId, so it must be
                // present.
                log.info("Cashier Info: type = " + request.getType()
                        + ", walletId or amount is invalid, user = "
                        + loginContext.getUserId());
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            } else if (request.getType().equals("fx")
                    && (request.getReceiverId() == null || request.getReceiverId() <= 0)) {
                // fx also needs a positive receiverId, the saved receiver whose bank details fill
                // the description.
                log.info("Cashier Info: type = fx, receiverId is invalid, user = "
                        + loginContext.getUserId());
                return ResponseEntity.ok(new ResultBean(null,
                        ResCode.APP_AUTH_PARAMETERS_MISSING));
            }

            // Defaults for the final response; each branch overwrites only what it knows.
            // Multi-item goods orders never set currency, so their sheet keeps NZD while each
            // product row carries its own currency, and originalAmount stays null unless a
            // discount is found.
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
            // Virtual goods: the order must exist, still be CREATED and belong to the caller. A
            // paid order gets APP_MALL_ORDER_ALREADY_PAID rather than the general status error.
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
                    // Digital codes, pre-coupons, gift cards and buyable coupons are single-item
                    // orders: one goods id in itemId and the count in quantity, priced from the
                    // current VirtualGoods row.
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
                                // Mobile top-up: the description is the face value, then the
                                // Chinese product name, falling back to the English name when the
                                // Chinese one is blank, then the Chinese words for top-up card.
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
                                // Pre-coupons and gift cards take their title from the PreCouponDO
                                // linked through the goods' detailId, title first and name as
                                // fallback; a missing link rejects the request.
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
                                    // The description is the Chinese word for quantity followed by
                                    // the ordered count, so quantity 3 shows x 3.
                                    description = "数量 x " + vgOrder.getQuantity();
                                    product.setTitle(StringUtils.isNotBlank(preCoupon.getTitle())
                                            ? preCoupon.getTitle() : preCoupon.getName());
                                }
                            } else if (vgOrder.getCategory()
                                    .equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
                                // Buyable coupons only set a title; the description stays null.
                                title = StringUtils.isNotBlank(vg.getProductNameCn())
                                        ? vg.getProductNameCn() : vg.getProductName();
                                product.setTitle(
                                        StringUtils.isNotBlank(vg.getProductNameCn()) ?
                                                vg.getProductNameCn() :
                                                vg.getProductName());
                            }

                            // Example: price 8.00 and quantity 3 give a total of 24.00; with a
                            // value of 10.00 the original amount is 30.00. originalAmount is set
                            // only when value is above price, so a value equal to the price shows
                            // no discount.
                            totalAmount =
                                    vg.getPrice().multiply(BigDecimal.valueOf(vgOrder.getQuantity()));
                            if (vg.getValue() != null
                                    && vg.getValue().compareTo(BigDecimal.ZERO) >= 0
                                    && vg.getValue().compareTo(vg.getPrice()) > 0) {
                                originalAmount =
                                        vg.getValue()
                                                .multiply(BigDecimal.valueOf(vgOrder.getQuantity()));
                            }
                            // The goods' currency replaces the NZD default for both the sheet and
                            // the product row.
                            currency = vg.getCurrency();
                            product.setAmount(vg.getPrice());
                            product.setCurrency(vg.getCurrency());
                            product.setCount(vgOrder.getQuantity());
                            products.add(product);
                            // Online, in-app gateways of the goods' own wallet, the wallet that
                            // receives the payment.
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
                        // Tickets, mall goods, insurance, movie vouchers and claw-crane orders
                        // keep a JSON array of itemId and quantity pairs in items plus a JSON
                        // snapshot from order time; the prices summed below come from that
                        // snapshot, not from the current goods rows.
                        VirtualGoodItemAndQuantity[] items =
                                gson.fromJson(
                                        vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
                        // A null or empty items array, which is what Gson returns for blank JSON,
                        // rejects the order.
                        if (ArrayUtils.isEmpty(items)) {
                            log.info("Cashier Info: type = virtual good, vg order = "
                                    + vgOrder.getId() + ", virtual good ids = "
                                    + vgOrder.getItems() + " does not exist, user = "
                                    + loginContext.getUserId());
                            return ResponseEntity.ok(new ResultBean(null,
                                    ResCode.APP_AUTH_PARAMETERS_MISSING));
                        } else {
                            // The goods rows are loaded to confirm the listed ids still exist and
                            // to find the merchant wallet; a count that differs from the number of
                            // items entries rejects the order.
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

                            // Both totals start at zero here and are summed per ticket or per
                            // goods item.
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
                                // Ticket, mall, insurance and claw-crane orders share the
                                // TicketsSnapshot shape: sessions, each holding tickets with
                                // title, price, value, currency and goods id.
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
                                    // Claw-crane orders give one product per session. Its amount
                                    // is what the session added to the running total and its count
                                    // is the sum of its tickets' values as integers. Example:
                                    // tickets at 2.00 x 3 and 5.00 x 1 with values 10 and 30 give
                                    // amount 11.00 and count 40. No original amount is collected
                                    // here.
                                    for (TicketSessionVO ticketSession : snapshot
                                            .getTicketSessions()) {
                                        int sessionValueCount = 0;
                                        BigDecimal sessionStartAmount = totalAmount;
                                        for (TicketVO ticket : ticketSession.getTickets()) {
                                            // The quantity comes from the first items entry whose
                                            // id equals the ticket's goods id; a ticket with no
                                            // matching entry makes get(0) throw, which the outer
                                            // catch answers with FAIL.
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
                                        product.setAmount(totalAmount.subtract(sessionStartAmount));
                                        // The session's currency is taken from its first ticket,
                                        // so a session with no tickets throws here.
                                        product.setCurrency(
                                                ticketSession.getTickets().get(0).getCurrency());
                                        product.setCount(sessionValueCount);
                                        products.add(product);
                                        descriptionList.add(ticketSession.getTitle() + " x "
                                                + sessionValueCount);
                                    }
                                } else {
                                    // Other snapshot categories give one product per ticket,
                                    // titled session then ticket, and add value times quantity to
                                    // the original amount when value is above price.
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


                                // The sheet title prefers the businessName sent by the app;
                                // otherwise it is the Chinese, else English, name of the business
                                // looked up by the first goods row's wallet. A wallet with no
                                // business throws here and ends as FAIL.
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
                                    // Mall orders must carry contact info. A missing delivery
                                    // method defaults to DELIVERY, on the parsed snapshot only,
                                    // and only delivery orders add a positive shipping fee to the
                                    // total.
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
                                            // Example: goods at 20.00 and a shipping fee of 5 give
                                            // a total of 25.00, a description line showing the fee
                                            // as 5.00, and a hint telling the user the fee takes
                                            // no discount. The fee is also returned on its own as
                                            // shippingFee.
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
                                // Movie vouchers snapshot a plain VirtualGoods array; each element
                                // is matched to its quantity in items by goods id, with the same
                                // first-match rule as tickets.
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

                                // The title is the first voucher's company followed by the Chinese
                                // for movie voucher, or just the latter when no company is set.
                                if (StringUtils.isNotBlank(snapshot[0].getCompany())) {
                                    title = snapshot[0].getCompany() + "电影抵用券";
                                } else {
                                    title = "电影抵用券";
                                }
                            }

                            // Description lines are joined with newlines. An original amount not
                            // above the total, including the zero it started from, becomes null so
                            // the app shows no struck-through price.
                            description = String.join("\n", descriptionList);
                            if (originalAmount != null
                                    && originalAmount.compareTo(totalAmount) <= 0) {
                                originalAmount = null;
                            }
                            // Gateways come from the first goods row's wallet, the same wallet
                            // used for the business title.
                            gateways = gatewayService.getGateways(
                                    loginContext,
                                    vgs.get(0).getWalletId(), "online", InApp.YES.getId());
                        }
                    }
                }

                // 金额为0.001时按0处理
                if (totalAmount != null && totalAmount.compareTo(BigDecimal.valueOf(0.001)) == 0) {
                    // A total of exactly 0.001, compared by value so 0.0010 matches too, is shown
                    // as zero; the check sits outside the category branches, so it covers each
                    // virtual goods category.
                    totalAmount = BigDecimal.ZERO;
                }

                // 版本2才返回对应的优惠券信息
                if (request.getVersion() != null && request.getVersion() == 2
                        && !vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
                    // Version 2 only, and never for buyable-coupon orders: the merchant wallet for
                    // the coupon lookup is taken from itemId, else from the first items entry, and
                    // getNewCoupons is asked for that wallet's coupons.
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
                // Static QR payments: the amount is whatever the app sends, the title is the
                // wallet's account name and the description the optional notes.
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
                    // Currency is the English code of the wallet's currency enum, replacing the
                    // NZD default.
                    currency =
                            CurrencyType.getEnum(targetWallet.getCurrency()).getDescEng();
                    // Offline, in-app gateways of the target wallet are offered, with POLIPAY
                    // removed from the list.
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
                // Invoices must be in SENT status; title, amount and currency all come from the
                // invoice row.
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
                // Remittance orders must belong to the caller and still have status created.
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

                // The receiver must have been saved by the same user.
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

                // The branch text drops repeated region names: province, then city only if it
                // differs from province, then town only if it differs from city, then a space and
                // the branch name. Example: province A, city A, town B and branch C give AB C.
                String branch = receiver.getProvince();
                if (!receiver.getCity().equals(receiver.getProvince())) {
                    branch += receiver.getCity();
                }
                if (!receiver.getTown().equals(receiver.getCity())) {
                    branch += receiver.getTown();
                }
                branch += " " + receiver.getBranchName();

                // The title is the Chinese for international remittance; amount and currency are
                // the buy side of the order, the side the user pays.
                title = "国际汇款";
                description = receiver.getName() + " " + receiver.getAccountNumber()
                        + "\n" + receiver.getBankName() + " \n" + branch;
                totalAmount = order.getBuyAmount();
                currency = order.getBuyCurrency();
                // needKyc is set only on this branch; for other types it stays null in the
                // response.
                needKyc = remittanceLimit.needKyc(loginContext.getUserId());
                // Gateways are those of the remittance receiver wallet, the same payee
                // remittanceTransfer pays.
                gateways = gatewayService.getGateways(loginContext, REMITTANCE_RECEIVER_WALLET,
                        "online", InApp.YES.getId());
            }

            // All branches meet here; fields a branch did not set stay null.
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
            // A fresh nonce goes back with each sheet; the pay endpoints take a nonce from the app
            // and pass it on to the service.
            response.setNonce(Nounce.getNonce());
            response.setShippingFee(shippingFee);
            response.setShippingFeeHint(shippingFeeHint);
            // coupons is set only for version 2 and may be null when the coupon service call
            // failed.
            if (request.getVersion() != null && request.getVersion() == 2) {
                response.setCoupons(newCoupons);
            }
            return ResponseEntity.ok(new ResultBean(response));
        } catch (Exception ex) {
            // Any failure inside, such as a null field on a looked-up row or broken snapshot JSON,
            // is logged with its full stack and answered FAIL.
            log.error("Cashier Info: type = " + request.getType() + ", message = "
                    + ex.getMessage() + ", ex = "
                    + String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace()))
                    .map(StackTraceElement::toString).toJavaList()));
            return ResponseEntity.ok(new ResultBean(null,
                    ResCode.FAIL));
        }
    }

    /**
     * Builds the receipt for a finished payment. It needs a transaction in success status, then
     * adds common rows for transaction id, payment method and time, and type-specific title,
     * product rows, coupon rows and app buttons. Each early exit and the catch answer a result
     * code in a 200 response.
     */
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
                // Without a recorded txnId the order counts as not paid yet. When one is found,
                // the type is forced to virtual_good for the rest of the method.
                if (vgOrder == null || !StringUtils.isNotBlank(vgOrder.getTxnId())) {
                    log.info("PaymentSuccess: type or tnx id is empty, request = " + gson.toJson(request));
                    return ResponseEntity.ok(new ResultBean(null, ResCode.APP_MALL_ORDER_NOT_PAID));
                }
                request.setTransactionId(vgOrder.getTxnId());
                request.setType("virtual_good");
            }
            // After the order-id fallback both the type and the transaction id are required.
            if (StringUtils.isBlank(request.getType()) || StringUtils.isBlank(request.getTransactionId())) {
                log.info("PaymentSuccess: type or tnx id is empty, request = " + gson.toJson(request));
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }
            TransactionOrder tnx = transactionOrderMapper.getTransactionOrderByOrderId(request.getTransactionId());
            if (tnx == null) {
                log.info("PaymentSuccess: tnx id = " + request.getTransactionId());
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
            }
            // Only a success transaction gets a receipt; a pending or failed one answers
            // APP_MALL_ORDER_NOT_PAID.
            if (!tnx.getStatus().equals(TransactionStatus.success)) {
                log.info("PaymentSuccess: tnx id = " + request.getTransactionId() + ", tnx status is not success, user = " + tnx.getPayerId());
                return ResponseEntity.ok(new ResultBean(null, ResCode.APP_MALL_ORDER_NOT_PAID));
            }
            AppPaymentSuccessResponse response = new AppPaymentSuccessResponse();
            response.setInfo(new ArrayList<>());
            response.setTotalAmount(tnx.getAmount());
            // The method flag is matched case-insensitively to a Chinese label for balance, bank
            // account, ALIPAY, WECHAT or POLIPAY; any other method leaves the label empty.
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
            // Info rows appear in insertion order: transaction id, payment method, time, then the
            // type-specific rows. The last constructor argument is true only for the coupon rows
            // added further down.
            response.getInfo().add(new AppPaymentSuccessInfo("交易单号", request.getTransactionId(), "text", false));
            response.getInfo().add(new AppPaymentSuccessInfo("支付方式", paymentMethod, "text", false));
            response.getInfo().add(new AppPaymentSuccessInfo("交易时间", tnx.getCreateDate(), "date", false));
            if (request.getType().equals("virtual_good")) {
                // The goods order is fetched by the transaction's customer order id together with
                // the payer id.
                VirtualGoodsOrder vgOrder = virtualGoodsOrderMapper.selectOne(tnx.getCustomerOrderId(), tnx.getPayerId());
                if (vgOrder == null) {
                    log.info("PaymentSuccess: tnx id = " + request.getTransactionId() + ", related vg order does not exist, user = " + tnx.getPayerId());
                    return ResponseEntity.ok(new ResultBean(null, ResCode.APP_AUTH_PARAMETERS_MISSING));
                }
                // Digital codes snapshot one VirtualGoods; a missing snapshot drops the product
                // row but keeps the title and button.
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
                        // The movie-voucher title and product lines are built the same way as in
                        // cashierInfo, from the snapshot array and items.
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
                        // Ticket-like categories load the goods rows only to find the business
                        // name for the title; the product lines come from the snapshot.
                        VirtualGoodItemAndQuantity[] items = gson.fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
                        if (ArrayUtils.isNotEmpty(items)) {
                            java.util.List<VirtualGoods> vgs = virtualGoodsMapper.findByIds(List.ofAll(Arrays.asList(items)).map(VirtualGoodItemAndQuantity::getItemId).toJavaList());
                            if (CollectionUtils.isNotEmpty(vgs)) {
                                Business business = businessMapper.getFirstBusinessByWalletId(vgs.get(0).getWalletId());
                                response.setTitle(StringUtils.isNotBlank(business.getBusinessNameCN()) ? business.getBusinessNameCN() : business.getBusinessName());
                                TicketsSnapshot snapshot = gson.fromJson(vgOrder.getSnapshot(), TicketsSnapshot.class);
                                if (snapshot != null) {
                                    java.util.List<String> descriptionList = new ArrayList<>();
                                    // Tickets, mall goods and insurance list one line per ticket;
                                    // a mall delivery order with a positive fee adds a shipping
                                    // line, with the same DELIVERY default as the cashier.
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
                                        // Claw-crane lines sum the ticket values per session, as
                                        // in the cashier.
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
                        // Each category gets its own button text and an app link to its order list
                        // filtered by category; claw-crane gets a continue-playing button with an
                        // empty action.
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
                    // Pre-coupons and gift cards resolve their PreCouponDO to pick the button. The
                    // pre-coupon list link takes its title from the first voucher-wallet entry
                    // returned for that link, else a fixed Chinese title for purchased packages.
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
                                // Pre-coupons also get a two-step action list: the voucher wallet,
                                // then the list link just chosen.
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
                        // The product row for pre-coupons and gift cards is only the ordered
                        // quantity, and it is skipped when the goods row is missing.
                        response.getInfo().add(new AppPaymentSuccessInfo("商品详情", "数量 x " + vgOrder.getQuantity(), "text", false));
                    }
                }
                // Coupon rows for each category except buyable coupons. The original amount is the
                // highest price recorded on the used coupon takes, plus a positive shipping fee.
                // Example: takes at 30 and 25 with a fee of 5 give 35. With no used coupon takes
                // originalAmount stays unset.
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
                    // Coupons are listed by issuer in descending order, and only merchant-issued
                    // ones get the merchant label. A discount of 5 shows $ 5.00; a rate of 0.125
                    // shows 12% OFF because intValue truncates. Other coupon types add no row.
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
                // A non-blank customerOrderId on the transaction is shown as a note row.
                if (StringUtils.isNotBlank(tnx.getCustomerOrderId())) {
                    response.getInfo().add(new AppPaymentSuccessInfo("备注", tnx.getCustomerOrderId(), "text", false));
                }
                // A share card is attached when a business is found for the paid wallet; its logo,
                // if any, is embedded as base64 data.
                Business business = businessMapper.getFirstBusinessByWalletId(tnx.getAccountCode());
                // The share link host depends only on whether one trimmed active profile equals
                // prod.
                final String host = Arrays.stream(profile.split(",")).map(String::trim).anyMatch("prod"::equals) ? "https://m.payments.example" : "https://m-staging.payments.example";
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
                // The raffle query receives the paid amount and the current UTC time; a returned
                // raffle is attached only when its applicable wallet list contains the paid
                // wallet.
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
                // Invoice receipts only need the invoice's wallet name; a missing invoice throws
                // and ends as FAIL.
                Invoice invoice = invoiceMapper.findOne(tnx.getCustomerOrderId());
                response.setTitle(invoice.getWalletName());
                response.setButtonText("完成");
                response.setButtonAction("");
            } else if (request.getType().equals("fx")) {
                // For fx the transaction-id row's value is replaced with the remittance id, and
                // the remittance notes, if any, become a note row. A missing remittance leaves the
                // transaction id in place.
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
            // Exceptions fall through to the FAIL answer below after logging the full stack.
            log.error("PaymentSuccess: message = " + ex.getMessage() + ", ex = " + String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
        }
        return ResponseEntity.ok(new ResultBean(null, ResCode.FAIL));
    }

    /**
     * Asks the reCAPTCHA siteverify service about token, sending secret, token and, when known,
     * the client IP as query parameters of an empty POST. Returns true only for an HTTP success
     * whose body parses and reports success; a failed call, missing body, null parse or any
     * exception gives false. Only the success flag of the reply decides the result.
     */
    public boolean verifyReCaptchaV3(String token, String remoteIp) {

        String url = "https://www.google.com/recaptcha/api/siteverify?secret=" + reCaptchaSecret + "&response=" + token;
        // A blank remote IP is left out of the request.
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

            // On a failed status the body, if present, is closed unread; on success string() reads
            // and closes it.
            if (response.body() == null || !response.isSuccessful()) {
                log.info("VerifyReCaptchaV3: request failed");
                if (response.body() != null) {
                    response.body().close();
                }
                return false;
            }
            String responseStr = response.body().string();
            log.info("VerifyReCaptchaV3: response = " + responseStr);

            // A body that parses to null, such as an empty string, counts as failure.
            ReCaptchaV3VerifyResponse verifyResponse = new Gson().fromJson(responseStr, ReCaptchaV3VerifyResponse.class);
            if (verifyResponse == null) {
                return false;
            }
            // Error codes from the reply are only logged.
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

    /**
     * Lists the online, in-app gateways of a business's wallet for the app, passing no login
     * context to the gateway service, unlike the cashier. The list, replaced by an empty one when
     * null, is returned as a single page.
     */
    @GetMapping("/org/app/payment/gateways")
    public ResponseEntity<?> getPaymentGateways(@RequestParam(required = false) Integer businessId) {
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

            java.util.List<AppCashierInfoGateway> gateways = gatewayService.getGateways(null, business.getWalletId(), "online", InApp.YES.getId());
            if (CollectionUtils.isEmpty(gateways)) {
                gateways = new ArrayList<>();
            }

            // Page number is fixed at 1 and size and total both equal the list length, so no
            // gateways give an empty page with 0 and 0.
            return ResponseEntity.ok(new PagingResultBean(gateways, 1, gateways.size(), gateways.size(), ResCode.SUCCESS));
        } catch (Exception ex) {
            log.error("GetPaymentGateways: message = " + ex.getMessage() + ", ex = " +
                        String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
            return ResponseEntity.ok(new ResultBean(null, ResCode.FAIL));
        }
    }

    /**
     * Fetches the caller's usable coupons for a merchant wallet from the coupon service,
     * forwarding the app's Authorization header and the user id in X-USER-ID. Returns the parsed
     * list array, or null when the call fails, the body is blank, the list is missing or empty, or
     * anything throws. A null loginContext throws while the headers are built and is caught, also
     * giving null.
     */
    private java.util.List<AppCouponResponse> getNewCoupons(LoginContext loginContext, HttpServletRequest httpServletRequest, String orgWalletId) {
        try {

            Gson gson = new Gson();

            OkHttpClient client = new OkHttpClient();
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
            // Only a successful response is read; string() consumes and closes the body.
            if (response.body() != null && response.isSuccessful()) {
                String bodyStr = response.body().string();

                log.info("GetNewCoupons: coupons response: " + gson.toJson(bodyStr));

                if (StringUtils.isNotBlank(bodyStr)) {
                    // The body must be a JSON object; anything else makes getAsJsonObject throw,
                    // which the catch turns into null.
                    JsonObject jsonObj = new JsonParser().parse(bodyStr).getAsJsonObject();

                    log.info("GetNewCoupons: coupons json object: " + gson.toJson(jsonObj.get("coupons")));

                    // The coupons are read from the list key; a missing key gives a null element,
                    // which Gson maps to null, so the method then returns null.
                    AppCouponResponse[] coupons = gson.fromJson(jsonObj.get("list"), AppCouponResponse[].class);

                    if (ArrayUtils.isNotEmpty(coupons)) {
                        return Arrays.asList(coupons);
                    }
                }
            } else if (response.body() != null) {
                // A failed response's body is closed without being read.
                response.body().close();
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

        // Starts a wallet top-up. Only POLIPAY is handled: the service returns a redirect URL,
        // which is sent back with SUCCESS. Other methods, a blank URL or an exception leave the
        // initial UNKNOW code, still in a 200 response.
        AppTopUpResponse response = new AppTopUpResponse();
        response.setCode(ResCode.UNKNOW);

        try {
            // Field checks live in the request class; their failure code is returned as is.
            ResCode resCode = request.checkParams();
            if (resCode != ResCode.SUCCESS) {
                response.setCode(resCode);
            } else {

                LoginContext context = LoginContextHolder.getContext();

                if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                    Organisation organisation = organisationModule.getOrg(context.getOrganisationId().intValue());
                    // E-wallet organisations also need the TOP_UP permission for the user.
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
                    // The first wallet of the caller's organisation is passed as the wallet to top
                    // up; an organisation with no wallet throws and ends as UNKNOW.
                    java.util.List<OrgWallet> payerWalletList = organisationModule.getOrgWalletList(context.getOrganisationId());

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

        // func picks the permission applied below: Scan maps to ScanPay for ordinary organisations
        // and SCAN_STATIC for e-wallets, while Transfer and Online use the e-wallet permissions
        // APP_TRANSFER and APP_E_PAY.
        APPFuncType appFuncType = APPFuncType.getEnum(request.getFunc());

        LoginContext context = LoginContextHolder.getContext();

        // An unknown payee wallet skips each check and ends in FAIL at the bottom; the same
        // happens when either organisation is missing.
        OrgWallet payeeWallet = organisationModule.getUserWallet(request.getPayeeWalletId());
        if (payeeWallet != null) {

            if (payeeWallet.getDisabled() > 0) {
                response.setCode(ResCode.WALLET_NOT_ENABLED);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            log.info("org id: " + payeeWallet.getOrganisationId().toString() + " "
                    + context.getOrganisationId() + " " + request);
            // Paying a wallet of your own organisation is refused.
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

                // Transfer is the default permission; only Scan switches it.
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
                // E-wallet organisations are checked per user against func, and a func other than
                // Scan, Transfer or Online passes this step. Other organisations are checked by
                // organisation permission.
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
                // Payer wallets are tried in list order; the first that pairs with the payee under
                // the four currency rules is chosen. Example: payee wallet in NZD, payer wallets
                // CNY with primary currency AUD, then NZD: the CNY wallet fails because AUD is not
                // NZD, and the NZD wallet matches by equal currency.
                java.util.List<OrgWallet> payerOrgWalletList = organisationModule.getOrgWalletList(context.getOrganisationId());
                for (int i = 0; i < payerOrgWalletList.size(); i++) {

                    // Rule 1: both wallets are CNY; the two organisations' primary currencies must
                    // match.
                    if (payerOrgWalletList.get(i).getCurrency().equals(CurrencyType.CNY.getId()) &&
                            payeeWallet.getCurrency().equals(CurrencyType.CNY.getId())) {
                        if (payeeOrganisation.getPrimaryCurrencyId().equals(payerOrganisation.getPrimaryCurrencyId())) {
                            match = true;
                            // Once a wallet matches the currency rule, the gateway checks decide
                            // the answer and the loop ends.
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
                        // Rule 2: only the payer wallet is CNY; the payer organisation's primary
                        // currency must equal the payee wallet currency. A payer wallet that fails
                        // its rule is skipped and the loop goes on.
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
                        // Rule 3: only the payee wallet is CNY; the payee organisation's primary
                        // currency must equal the payer wallet currency.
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
                        // Rule 4: neither wallet is CNY; the currencies must be equal.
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

                // No payer wallet paired with the payee under any rule.
                if (!match) {
                    response.setCode(ResCode.APP_PAYMENT_PAYER_NO_CURRENCY_WALLET);
                    return new ResponseEntity(response, HttpStatus.OK);
                }

                // The reported currency is the payee wallet's, except that a CNY payee wallet
                // reports its organisation's primary currency. The payee counts as individual for
                // each merchant type except COMPANY.
                MerchantType merchantType = payeeOrganisation.getMerchantType();
                response.setCode(ResCode.SUCCESS);
                response.setCurrency(payeeWallet.getCurrency());
                if (CurrencyType.CNY.getId().equals(payeeWallet.getCurrency())) {
                    response.setCurrency(payeeOrganisation.getPrimaryCurrencyId());
                }

                response.setPayeeAvatar(payeeOrganisation.getLogo());
                response.setPayeeIsIndividual(merchantType != MerchantType.COMPANY);
                response.setPayeeWalletName(payeeWallet.getAccountName());
                if (payerWallet != null) {
                    response.setPaymentMethods(new ArrayList<>());
                    String paymentMethod = payerWallet.getPaymentMethod();
                    if (StringUtils.isNotBlank(paymentMethod)) {
                        // The payer wallet's paymentMethod is a comma list of numeric gateway ids.
                        // Each id matching one of six payment types adds that type's flag; unknown
                        // ids are skipped, and a non-numeric or space-padded entry makes parseInt
                        // throw out of the handler, which has no catch.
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
        response.setCode(ResCode.FAIL);
        return new ResponseEntity(response, HttpStatus.OK);

    }

    /*
     * Remittance transfer endpoint: checks the request and the payer, then pays the
     * remittance either through the Misara wallet or through PoliPay, and afterwards
     * saves the payee as a contact.
     */
    @RequestMapping(value = "/org/transfer/remittance/towallet", method = {RequestMethod.POST})
    public ResponseEntity<?> remittanceTransfer(@RequestBody AppRemittanceRequest request) {
        log.info(request.toString());
        WalletToWalletResponse response = new WalletToWalletResponse();
        try {
            // Failures here and in the checks below answer a plain code map from
            // ResCode.generateMap, not a WalletToWalletResponse; only payment results use the
            // response object.
            ResCode resCode = request.checkParams();
            if (resCode != ResCode.SUCCESS) {
                return ResponseEntity.ok(ResCode.generateMap(resCode).toJavaMap());
            }
            LoginContext context = LoginContextHolder.getContext();
            OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());

            // Only balance payments need the payment password; POLIPAY continues without it.
            if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                resCode = userDataModule.checkPaymentPassword(orgUser, request.getPaymentPassword());

                if (resCode != ResCode.SUCCESS) {
                    return ResponseEntity.ok(ResCode.generateMap(resCode).toJavaMap());
                }
            }

            RemittanceReceiverDO receiverDO = remittanceReceiverService.getRemittanceReceiver(request.getReceiverId());
            // The receiver must exist and belong to the caller.
            if (null == receiverDO || !context.getUserId().equals(receiverDO.getUserId())) {
                return ResponseEntity.ok(
                        ResCode.generateMap(ResCode.APP_PAYMENT_RECEIVER_NOT_EXIST).toJavaMap()
                );
            }

            RemittanceDO remittanceDO = remittanceMapper.findById(request.getOrderId());
            // The remittance order must belong to the caller; a status above zero answers
            // ORDER_IS_ALREADY_SUCCESS.
            if (remittanceDO == null || !context.getUserId().equals(remittanceDO.getUserId())) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.FAIL).toJavaMap());
            }

            if (remittanceDO.getStatus() > 0) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.ORDER_IS_ALREADY_SUCCESS).toJavaMap());
            }

            String payerWalletId = null;
            java.util.List<OrgWallet> walletList = orgWalletMapper.getWalletByOrgAndUser(context.getOrganisationId(),
                    context.getUserId());
            if (CollectionUtils.isEmpty(walletList)) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.WALLET_NOT_EXIST).toJavaMap());
            } else {
                // The payer pays from the first wallet the user holds in the organisation.
                payerWalletId = walletList.get(0).getAccountCode();
            }

            // The payee is the configured remittance wallet, which must exist and be enabled.
            String payeeWalletId = REMITTANCE_RECEIVER_WALLET;
            log.info("start to transfer, from " + payerWalletId + " to " + payeeWalletId);
            OrgWallet payeeWallet = organisationModule.getUserWallet(payeeWalletId);
            if (null == payeeWallet || payeeWallet.getDisabled() != 0) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID).toJavaMap());
            }

            Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
            Organisation payerOrganisation = organisationModule.getOrg(context.getOrganisationId().intValue());
            if (null == payeeOrganisation || payerOrganisation == null) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID).toJavaMap());
            }

            // Company payers are refused, e-wallet payers need CCFX permission for the chosen
            // method, and other payers need the Online permission for the user.
            if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.PAY_MERCHANT_TYPE).toJavaMap());
            } else if (payerOrganisation.getMerchantType() == MerchantType.EWALLET) {
                ResCode code = checkEwalletPermission(context.getUserId(), request.getPaymentMethod(), APPFuncType.CCFX);
                if (code != ResCode.SUCCESS) {
                    return ResponseEntity.ok(ResCode.generateMap(code).toJavaMap());
                }
            } else {
                if (!permissionModule.hasPermissionEx(orgUser, PermissionEnum.Online)) {
                    return ResponseEntity.ok(ResCode.generateMap(ResCode.PERMISSION_TRANSFER_LIMITED).toJavaMap());
                }
            }

            // Remittances take no coupon, so couponCode stays null for both payment paths.
            String couponCode = null;
            String paymentMethod = request.getPaymentMethod();
            String adminId = organisationModule.getOrgAdminIDById(payeeWallet.getOrganisationId());
            if (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                // Balance payment: checkWallet runs first inside payByMisara, the payee id is the
                // admin of the remittance wallet's organisation, and the order id is the merchant
                // reference.
                response = payByMisara(
                        context.getUserId(),
                        payerWalletId,
                        adminId,
                        payeeWalletId,
                        remittanceDO.getBuyAmount(),
                        couponCode,
                        "",
                        request.getOrderId(),
                        TransactionTypeEnum.Online,
                        request.getNonce()
                );
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                // POLIPAY: no wallet check; the configured receiver id is the payee and the
                // remittance id is the merchant reference.
                response = payByPoliPay(
                        context.getUserId(),
                        payerWalletId,
                        REMITTANCE_RECEIVER_ID,
                        REMITTANCE_RECEIVER_WALLET,
                        remittanceDO.getBuyAmount(),
                        couponCode,
                        "",
                        remittanceDO.getId(),
                        TransactionTypeEnum.Online
                );
            } else {
                response.setCode(ResCode.GATEWAY_NOT_EXIST);
                return new ResponseEntity(response, HttpStatus.OK);
            }

            // A non-zero payment code is returned as is, before the remittance row is touched.
            if (response.code != 0)
                return new ResponseEntity(response, HttpStatus.OK);

            // The update carries only the remittance id, the receiver id and the new transaction
            // id.
            RemittanceDO remittanceDOUpdate = new RemittanceDO();
            remittanceDOUpdate.setId(request.getOrderId());
            remittanceDOUpdate.setReceiverId(request.getReceiverId());
            remittanceDOUpdate.setTxnId(response.getTransactionId());

            remittanceMapper.update(remittanceDOUpdate); // request.getOrderId()==remittanceDO.getId()

            // Balance remittances start the FX order asynchronously right away; POLIPAY
            // remittances only store the link from transaction to remittance in the NoSQL store.
            if (response.code == ResCode.SUCCESS.getCode()) {
                if (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                    cfgFxService.createOrderAsync(response.getTransactionId(), request.getOrderId());
                } else {
                    log.info("**************polipay txnId:{}, remittanceId:{}", response.getTransactionId(),
                            request.getOrderId());
                    noSqlServiceModule.saveRemittanceTxn(response.getTransactionId(), request.getOrderId());
                }
                // The payee is saved as the caller's contact only when no entry exists for that
                // wallet, so an existing contact is kept. Names come from the payee organisation
                // and, when found, from the customer record of its admin.
                String contact = noSqlServiceModule.getContact(context.getUserId(), payeeWallet.getAccountCode());
                if (StringUtils.isBlank(contact)) {
                    Organisation organisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
                    ResponseContactsBody.ContactInfo contactInfo = new ResponseContactsBody.ContactInfo();
                    contactInfo.setName(organisation.getTradeName());
                    contactInfo.setWallet_id(payeeWallet.getAccountCode());
                    contactInfo.setWallet_name(payeeWallet.getAccountName());
                    contactInfo.setPhone(organisation.getContactPhone());

                    OrgUser userID = organisationModule.getOrgAdminByOrgId(payeeWallet.getOrganisationId());
                    if (null != userID) {
                        Customer customer = customerMapper.getCustomerByUserId(userID.getCode());
                        if (null != customer) {
                            contactInfo.setFirst_name(customer.getFirstName());
                            contactInfo.setLast_name(customer.getLastName());
                        }
                    }

                    Gson gson = new Gson();
                    noSqlServiceModule.setContact(context.getUserId(), contactInfo.getWallet_id(),
                            gson.toJson(contactInfo));
                }
                log.info("end transfer, from " + payerWalletId + " to " + payeeWalletId + " code " + response.code);
            }

        } catch (Exception ex) {
            // Exceptions are logged with their stack and answered UNKNOW.
            log.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
        }

        return new ResponseEntity(response, HttpStatus.OK);
    }


  // The callback of a digital-code order's payment (app.voucher.epay.callback): a paid order of
  // that goods order gets its code from epay.
  @PostMapping("/app/voucher/epay")
  public String epayCallback(@RequestParam("order_id") String orderId, @RequestParam("merchant_reference") String virtualGoodsOrderId) {
    TransactionOrder order = transactionOrderMapper.selectOrderByOrderId(orderId);
    // The digital code is fetched only when the order exists, is in success status and its
    // customer order id equals merchant_reference; the caller gets success in each case, including
    // when nothing is done.
    if (order != null && order.getStatus() == TransactionStatus.success && virtualGoodsOrderId.equals(order.getCustomerOrderId())) {
      ePayService.getDigitalCodeAsync(orderId, virtualGoodsOrderId);
    }
    return "success";
  }

  // App goods transfer: validates the virtual goods order, works out the amount and shipping fee,
  // checks payment password, wallets and permissions, runs the chosen payment method, then fills
  // the response and saves the payee contact.
  @RequestMapping(value = "/org/transfer/goods/towallet", method = RequestMethod.POST)
  public ResponseEntity<?> goodsTransfer(@RequestBody AppGoodsTransferRequest request) {

    log.info(request.toString());

    LoginContext context = LoginContextHolder.getContext();

    WalletToWalletResponse response = new WalletToWalletResponse();

    // func comes from the request and only affects the e-wallet permission check and the
    // direct-debit call.
    APPFuncType appFuncType = APPFuncType.getEnum(request.getFunc());

    try {

      ResCode resCode = request.checkParams();
      if (resCode != ResCode.SUCCESS) {
        response.setCode(resCode);
        return ResponseEntity.ok(response);
      }

      // The order is looked up by order id together with the caller's user id.
      VirtualGoodsOrder vgOrder = virtualGoodsOrderMapper.selectOne(request.getOrderId(), context.getUserId());
      if (vgOrder == null) {
        response.setCode(ResCode.APP_MALL_ORDER_NOT_EXIST);
        return ResponseEntity.ok(response);
      }

      // Only CREATED orders can be paid; paid or failed ones are refused.
      if (!vgOrder.getStatus().equals(VirtualGoodsOrderStatus.CREATED.getCode())) {
        log.error("goods order has been paid or failed. [{}]", vgOrder.getId());
        response.setCode(ResCode.APP_MALL_ORDER_STATUS_ERROR);
        return ResponseEntity.ok(response);
      }

      java.util.List<VirtualGoods> virtualGoodList = new ArrayList<>();
      BigDecimal totalAmount = BigDecimal.ZERO;
      BigDecimal shippingFee = null;
      // 1. 计算总价
      if (vgOrder.getCategory().equals(VirtualGoodsEnum.DIGITAL_CODE.getCode()) ||
              vgOrder.getCategory().equals(VirtualGoodsEnum.PRE_COUPON.getCode()) ||
              vgOrder.getCategory().equals(VirtualGoodsEnum.GIFT_CARD.getCode()) ||
              vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
        // Single-item categories price the goods row found through the order: price times
        // quantity. Example: 12.50 times 2 gives 25.00.
        VirtualGoods vg = virtualGoodsMapper.findOneByOrderId(request.getOrderId());
        if (vg == null) {
          log.error("1,2 virtual good not existed:" + request.getOrderId());
          response.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
          return new ResponseEntity<>(response, HttpStatus.OK);
        }
        virtualGoodList.add(vg);
        totalAmount = vg.getPrice().multiply(BigDecimal.valueOf(vgOrder.getQuantity()));
      } else if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())
              // 电影票用items字段
              || vgOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
              // 实体商品
              || vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())
              || vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())
              // 娃娃机
              || vgOrder.getCategory().equals(VirtualGoodsEnum.CLAW_CRANE.getCode())) {
        if (StringUtils.isBlank(vgOrder.getItems())) {
          log.error("3 vgOrder.getItems is null or empty");
          response.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
          return ResponseEntity.ok(response);
        }
        VirtualGoodItemAndQuantity[] items = new Gson().fromJson(vgOrder.getItems(), VirtualGoodItemAndQuantity[].class);
        if (ArrayUtils.isEmpty(items)) {
          log.error("3 vgOrder.getItems deserialize result is empty");
          response.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
          return ResponseEntity.ok(response);
        }
        // Ids are de-duplicated before loading; each goods row then takes the quantity of the
        // first items entry with its id. Example: items with id 7 twice, quantities 2 and 3, price
        // goods 7 once at quantity 2.
        java.util.List<Integer> itemIds = Arrays.stream(items).map(VirtualGoodItemAndQuantity::getItemId).distinct().collect(Collectors.toList());
        java.util.List<VirtualGoods> vgs = virtualGoodsMapper.findByIds(itemIds);
        log.debug("itemIds count =>>>>>>>>>> " + itemIds.size());
        StringBuilder itemIdsStr = new StringBuilder();
        for (Integer itemId : itemIds) {
          itemIdsStr.append(itemId).append(" ");
        }
        log.debug("itemIds =>>>>>>>>> " + itemIdsStr);
        // No goods found rejects the order; unlike the cashier, a partial match goes on and only
        // the found rows are priced.
        if (CollectionUtils.isEmpty(vgs)) {
          log.error("3 virtual good list is empty");
          response.setCode(ResCode.APP_MALL_GOODS_NOT_EXIST);
          return ResponseEntity.ok(response);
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
        log.debug("vgs =========> " + vgsStr);
        for (VirtualGoods vg : vgs) {
          // A null or negative price aborts with FAIL; a zero price is allowed.
          if (vg.getPrice() == null || vg.getPrice().compareTo(BigDecimal.ZERO) < 0) {
            log.debug("VG Misara/DD: vg id = " + vg.getId() + ", vg price = " + vg.getPrice() + " is null or less than zero");
            response.setCode(ResCode.FAIL);
            return ResponseEntity.ok(response);
          }
          int quantity = Arrays.stream(items).filter(i -> i.getItemId().equals(vg.getId())).collect(Collectors.toList()).get(0).getQuantity();
          log.debug("get price =========> quantity " + quantity + " vgId " + vg.getId());
          // Example: price 4.50 and quantity 2 add 9.00 to the total.
          BigDecimal vgAmount = vg.getPrice().multiply(BigDecimal.valueOf(quantity));
          log.debug("get price =========> " + vgAmount);
          totalAmount = totalAmount.add(vgAmount);
          virtualGoodList.add(vg);
        }
        // 2. 计算运费总价
        // 只有实物商品才有可能有运费
        if (vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())) {
          // Only mall delivery orders with a positive fee pass a shipping fee; a missing delivery
          // method defaults to DELIVERY on the parsed snapshot only.
          TicketsSnapshot snapshot = new Gson().fromJson(vgOrder.getSnapshot(), TicketsSnapshot.class);
          if (snapshot != null && snapshot.getContact() != null) {
            // 未设置配送方式时默认为配送
            if (snapshot.getContact().getDeliveryMethod() == null) {
              snapshot.getContact().setDeliveryMethod(AppDeliveryMethod.DELIVERY.getCode());
            }
            if (snapshot.getContact().getDeliveryMethod().equals(AppDeliveryMethod.DELIVERY.getCode())) {
              if (vgOrder.getShippingFee() != null && vgOrder.getShippingFee().compareTo(BigDecimal.ZERO) > 0) {
                // The fee is kept apart from totalAmount and given to the payment service as its
                // own argument.
                shippingFee = vgOrder.getShippingFee();
              }
            }
          }
        }
        log.debug("VG Misara/DD: total amount price =========> " + totalAmount);
      }

      // 总价为0.001时改为0
      if (totalAmount.equals(BigDecimal.valueOf(0.001))) {
        // BigDecimal.equals compares scale as well, so only 0.001 with scale 3 is zeroed here;
        // 0.0010 is not.
        totalAmount = BigDecimal.ZERO;
      }

      OrgUser orgUser = userDataModule.getOrgUser(context.getUserId());
      PermissionEnum permissionEnum = PermissionEnum.Online;
      // Only MISARA and DD payments need the payment password. POLIPAY skips this step.
      if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag()) ||
              request.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
        // 2. 验证支付密码
        resCode = userDataModule.checkPaymentPassword(orgUser, request.getPaymentPassword());
        // A wrong password ends the request with the code from checkPaymentPassword.
        if (resCode != ResCode.SUCCESS) {
          response.setCode(resCode);
          return ResponseEntity.ok(response);
        }
      }

      // The payer pays from the first wallet the user holds in the organisation; none answers
      // WALLET_NOT_EXIST.
      java.util.List<OrgWallet> walletList = orgWalletMapper.getWalletByOrgAndUser(context.getOrganisationId(), context.getUserId());
      if (CollectionUtils.isEmpty(walletList)) {
        response.setCode(ResCode.WALLET_NOT_EXIST);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // The payee is the wallet of the first goods row; the other rows' wallets are not consulted.
      String payerWalletId = walletList.get(0).getAccountCode();
      String payeeWalletId = virtualGoodList.get(0).getWalletId();
      log.info("start to transfer, from " + payerWalletId + " to " + payeeWalletId);
      OrgWallet payeeWallet = organisationModule.getUserWallet(payeeWalletId);
      if (payeeWallet == null || payeeWallet.getDisabled() != 0) {
        response.setCode(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // 3.5. 验证收款钱包是否支持线上支付
      boolean need_check_channel_type = Option.of(configurationMapper.getConfigByKey("CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM"))
              .map(Configuration::getSvalue).map(it -> it.compareTo(payeeWallet.getAccountCode()) <= 0).getOrElse(false);
      // The CHANNEL_TYPE_LIMIT_WALLET_ID_INFIMUM config value is compared as a string with the
      // payee account code; when the config is not greater, the wallet's channel type must contain
      // online. Example: config W100 with wallet W200 requires the check, and string order also
      // puts W9 after W10. Without the config row nothing is checked.
      if (need_check_channel_type && !payeeWallet.getChannelType().toLowerCase().contains("online")) {
        log.error("Create order failed. default wallet " + payeeWallet.getAccountCode() + " is not for online");
        response.setCode(ResCode.WALLET_HAS_NOT_THIS_PERMISSION);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      BigDecimal finalTotalAmount = totalAmount;
      // A wallet amount limit below the goods total refuses the payment; the shipping fee is not
      // part of this comparison and a null limit means no limit.
      if (Option.of(payeeWallet.getAmountLimitation()).map(it -> it.compareTo(finalTotalAmount) < 0).getOrElse(false)) {
        response.setCode(ResCode.WALLET_OVER_AMOUNT_LIMIT);
        return ResponseEntity.ok(response);
      }

      Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
      Organisation payerOrganisation = organisationModule.getOrg(context.getOrganisationId().intValue());

      if (payeeOrganisation == null || payerOrganisation == null) {
        response.setCode(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // 企业账户禁止转账
      if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
        response.setCode(ResCode.PAY_MERCHANT_TYPE);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // Company payers were refused above; e-wallet payers need the func permission for the chosen
      // method, others the Online permission.
      if (payerOrganisation.getMerchantType() == MerchantType.EWALLET) {
        ResCode code = checkEwalletPermission(context.getUserId(), request.getPaymentMethod(), appFuncType);
        if (code != ResCode.SUCCESS) {
          response.setCode(code);
          return new ResponseEntity<>(response, HttpStatus.OK);
        }
      } else {
        if (!permissionModule.hasPermissionEx(orgUser, permissionEnum)) {
          response.setCode(ResCode.PERMISSION_TRANSFER_LIMITED);
          return new ResponseEntity<>(response, HttpStatus.OK);
        }
      }

      String callbackUrl;
      // Unified requests, and ticket, mall, insurance, movie-voucher and buyable-coupon orders,
      // use the unified order callback; the other categories use a per-category voucher callback
      // from AppVoucherService.
      if (request.getIsUnified() != null && request.getIsUnified()) {
        callbackUrl = appVoucherService.getUnifiedOrderCallbackUrl();
      } else {
        if (vgOrder.getCategory().equals(VirtualGoodsEnum.TICKET.getCode())
                || vgOrder.getCategory().equals(VirtualGoodsEnum.MALL.getCode())
                || vgOrder.getCategory().equals(VirtualGoodsEnum.INSURANCE.getCode())
                || vgOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
                || vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())) {
          callbackUrl = appVoucherService.getUnifiedOrderCallbackUrl();
        } else {
          callbackUrl = appVoucherService.getAppVoucherCallbackUrl(vgOrder.getCategory());
        }
      }

      WalletToWalletWithOrderResponse walletToWalletResponse = null;
      String adminId = organisationModule.getOrgAdminIDById(payeeWallet.getOrganisationId());
      // MISARA and DD go through the static helpers with merchant coupons disallowed (false); DD
      // also passes func and bank id, and POLIPAY uses the coupon-aware helper. Any other method
      // answers GATEWAY_NOT_EXIST.
      if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
        walletToWalletResponse = payByMisaraForStatic(context.getUserId(),
                payerWalletId, adminId, payeeWalletId, totalAmount, shippingFee,
                request.getCoupons(), false,
                StringUtils.isNotEmpty(callbackUrl) ? callbackUrl : "",
                request.getOrderId(),
                TransactionTypeEnum.Online,
                request.getNonce());
      } else if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
        walletToWalletResponse = payByDirectDebitForStatic(context.getUserId(),
                payerWalletId, adminId, payeeWalletId, totalAmount, shippingFee,
                request.getCoupons(), false,
                StringUtils.isNotEmpty(callbackUrl) ? callbackUrl : "",
                request.getOrderId(),
                appFuncType,
                request.getBankID(),
                request.getNonce());

      } else if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
        walletToWalletResponse = payByPolipayWithCoupons(context.getUserId(),
                payerWalletId, adminId, payeeWalletId, totalAmount, shippingFee,
                request.getCoupons(), false,
                StringUtils.isNotEmpty(callbackUrl) ? callbackUrl : "",
                request.getOrderId(),
                TransactionTypeEnum.Online);
      } else {
        response.setCode(ResCode.GATEWAY_NOT_EXIST);
        return new ResponseEntity<>(response, HttpStatus.OK);
      }

      // Each branch above either assigns the response or returns; Java assertions only run when
      // the JVM enables them.
      assert walletToWalletResponse != null;

      if (walletToWalletResponse.code == ResCode.SUCCESS.getCode()) {
        // 触发支付后尝试执行push回调
        TransactionOrder transactionOrder = null;
        if (walletToWalletResponse.getOrder() != null) {
          // After success the stored transaction is reread by order id so the merchant callback
          // receives the saved row.
          transactionOrder = transactionOrderMapper.selectOrderByOrderId(walletToWalletResponse.getOrder().getOrderId());
        }

        if (transactionOrder != null) {
          asyncService.invokeCallback(transactionOrder, true);
        }
        // 部分类别发送微信通知
        if (!vgOrder.getCategory().equals(VirtualGoodsEnum.DIGITAL_CODE.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.MOVIE_VOUCHER.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.CLAW_CRANE.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.BUYABLE_COUPON.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.RED_PACKET.getCode())
                && !vgOrder.getCategory().equals(VirtualGoodsEnum.GOOD.getCode())) {
          // Categories outside the exclusion list get sendWechatNotify, with the stored order's
          // id, else with the id from getOrderRedis.
          if (walletToWalletResponse.getOrder() != null) {
            sendWechatNotify(walletToWalletResponse.getOrder().getOrderId());
          } else if (walletToWalletResponse.getOrderRedis() != null) {
            sendWechatNotify(walletToWalletResponse.getOrderRedis().getOrderId());
          }
        }
        if (transactionOrder != null) {
          // The reread transaction is also sent as JSON with the USER_POST_PUSH and PREPAID_ORDER
          // events; both are skipped when it could not be reread.
          eventRegisterModule.DoEvent(MisaraEventType.USER_POST_PUSH, new Gson().toJson(transactionOrder));
          eventRegisterModule.DoEvent(MisaraEventType.PREPAID_ORDER, new Gson().toJson(transactionOrder));
        }
      }

      // The transaction id comes from the stored order; when only the getOrderRedis order is
      // present, the payment URL is returned too for the app to open.
      if (walletToWalletResponse.getOrder() != null) {
        response.setTransactionId(walletToWalletResponse.getOrder().getOrderId());
      } else if (walletToWalletResponse.getOrderRedis() != null) {
        response.setTransactionId(walletToWalletResponse.getOrderRedis().getOrderId());
        response.setUrl(walletToWalletResponse.getUrl());
      }

      // The service's numeric code is mapped to the enum and returned for failures as well as
      // success.
      response.setCode(ResCode.getEnum(walletToWalletResponse.code));

      // save payee contact info; only save once
      String contact = noSqlServiceModule.getContact(context.getUserId(), payeeWallet.getAccountCode());
      // The payee becomes the caller's contact once and an existing entry is kept; this step runs
      // whatever the payment code was.
      if (StringUtils.isBlank(contact)) {
        Organisation organisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
        ResponseContactsBody.ContactInfo contactInfo = new ResponseContactsBody.ContactInfo();
        contactInfo.setName(organisation.getTradeName());
        contactInfo.setWallet_id(payeeWallet.getAccountCode());
        contactInfo.setWallet_name(payeeWallet.getAccountName());
        contactInfo.setPhone(organisation.getContactPhone());
        OrgUser userID = organisationModule.getOrgAdminByOrgId(payeeWallet.getOrganisationId());
        if (userID != null) {
          Customer customer = customerMapper.getCustomerByUserId(userID.getCode());
          if (customer != null) {
            contactInfo.setFirst_name(customer.getFirstName());
            contactInfo.setLast_name(customer.getLastName());
          }
        }
        Gson gson = new Gson();
        noSqlServiceModule.setContact(context.getUserId(), contactInfo.getWallet_id(), gson.toJson(contactInfo));
      }

      log.info("end transfer, from " + payerWalletId + " to " + payeeWalletId + " code " + walletToWalletResponse.code);
    } catch (Exception ex) {
      // Exceptions are logged at debug level only and answered FAIL.
      log.debug("VG Misara/DD:  message = " + ex.getMessage() + ", ex = " + String.join("\n", List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
      response.setCode(ResCode.FAIL);
    }

    return ResponseEntity.ok(response);
  }

    /**
     * Resolves a payee from the MD5 hash of a phone number and returns that user's single wallet
     * plus the payer's usable payment methods. The payee organisation must have exactly one
     * wallet; none or several answer WALLET_LIST_FAIL. The payer wallet match repeats
     * walletVerify's four currency rules, with no disabled-wallet or permission check here.
     */
    @RequestMapping(value = "/org/transfer/wallet/mobile_md5", method = RequestMethod.POST)
    public ResponseEntity<?> mobileMD5(@RequestBody AppMobileMD5Request request) {

        AppMobileMD5Response response = new AppMobileMD5Response();

        LoginContext loginContext = LoginContextHolder.getContext();

        Customer customer = customerMapper.getCustomerByPhoneMD5(request.getMobile_md5());

        // No customer with that hash answers FAIL.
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

        if (payeeOrgWallets == null || payeeOrgWallets.size() != 1) {
            response.setCode(ResCode.WALLET_LIST_FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        OrgWallet orgWallet = payeeOrgWallets.get(0);
        Organisation payerOrganisation = organisationModule.getOrg(loginContext.getOrganisationId().intValue());
        OrgWallet payerOrgWallet = null;
        boolean isExist = false;
        java.util.List<OrgWallet> payerOrgWallets = organisationModule.getOrgWalletList(loginContext.getOrganisationId());
        // Payer wallets are tried in order with the same four currency rules as walletVerify; each
        // match checks the MISARA gateway on both wallets, payee first, before stopping the loop.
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

        if (!isExist) {
            response.setCode(ResCode.APP_PAYMENT_PAYER_NO_CURRENCY_WALLET);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        MerchantType type = payeeOrganisation.getMerchantType();

        response.setCode(ResCode.SUCCESS);
        // As in walletVerify, a CNY payee wallet reports its organisation's primary currency.
        response.setCurrency(orgWallet.getCurrency());
        if (CurrencyType.CNY.getId().equals(orgWallet.getCurrency())) {
            response.setCurrency(payeeOrganisation.getPrimaryCurrencyId());
        }

        response.setAvatar(payeeOrganisation.getLogo());
        response.setIndividual(type != MerchantType.COMPANY);
        response.setWalletName(orgWallet.getAccountName());
        response.setWalletId(orgWallet.getAccountCode());
        if (payerOrgWallet != null) {
            response.setPaymentMethods(new ArrayList<>());
            String paymentMethod = payerOrgWallet.getPaymentMethod();
            if (StringUtils.isNotBlank(paymentMethod)) {
                // The same comma-list decoding as walletVerify: six known ids add flags, unknown
                // ids are skipped and a non-numeric entry throws out of the handler.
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
        // Both limits are parsed on each call, so a malformed property throws even for Active
        // merchants.
        final BigDecimal limitPaidAmount = new BigDecimal(paidAmountLimit);
        final int limitPaidCount = Integer.parseInt(paidCountLimit);
        // Example: limits 1000 and 10, a merchant with 950 paid over 4 payments and a new amount
        // of 60: 1010 is above 1000, so exceed is true. With 10 earlier payments exceed is true
        // whatever the amount. A null paidAmount counts as zero; an Active status, ignoring case,
        // or a null organisation gives the empty map.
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

        // Pays a static QR code from the app with MISARA or DD. Checks run in order: request
        // fields, payment password, payer and payee wallets, offline channel, organisations,
        // e-wallet or ScanPay permission, unverified-merchant limits, company payer; then the
        // payment, QR code bookkeeping, notification and events. The limit breach answers a plain
        // code map instead of the response object.
        Gson gson = new Gson();
        LoginContext loginContext = LoginContextHolder.getContext();
        WalletToWalletResponse response = new WalletToWalletResponse();
        try {
            // The request becomes a JSON tree so the password can be stripped before logging; a
            // null request gives JSON null and is logged as null.
            JsonElement requestJson = gson.toJsonTree(request);
            if (requestJson.isJsonObject()) {
                // the payment password must not reach the log
                requestJson.getAsJsonObject().remove("paymentPassword");
            }
            // A missing login context throws here; the catch copes with a null context and answers
            // FAIL.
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

            // Static payments always use the Scan function and the ScanPay permission.
            APPFuncType appFuncType = APPFuncType.Scan;
            PermissionEnum permissionFlag = PermissionEnum.ScanPay;

            // The password is checked for any method, before wallet lookups; goodsTransfer checks
            // it only for MISARA and DD.
            code = userDataModule.checkPaymentPassword(user, request.getPaymentPassword());
            if (code != ResCode.SUCCESS) {
                response.setCode(code);
                return ResponseEntity.ok(response);
            }

            java.util.List<OrgWallet> orgWallets = organisationModule.getWalletByOrgAndUser(loginContext.getOrganisationId(), loginContext.getUserId());
            // The payer pays from the first wallet the user holds; an empty list throws and ends
            // as FAIL.
            OrgWallet payerOrgWallet = orgWallets.get(0);

            log.info("AppPayForStatic: Start static pay from " + payerOrgWallet.getAccountCode() + " to " + request.getPayeeWalletId());

            OrgWallet payeeOrgWallet = organisationModule.getUserWallet(request.getPayeeWalletId());

            if (payeeOrgWallet == null || payeeOrgWallet.getDisabled() != 0) {
                response.setCode(ResCode.APP_PAYMENT_PAYEE_WALLET_INVALID);
                return ResponseEntity.ok(response);
            }

            // The same wallet-code threshold as goodsTransfer, except that static QR payees must
            // carry the offline channel.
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
            // Unverified merchants are capped: when this amount would pass their paid limits the
            // answer is UNVERIFIED_MERCHANT_EXCEED_LIMIT_TRANSACTION. Active merchants get an
            // empty map, whose missing exceed key reads as false.
            HashMap paidInfo = getExceedInfo(payeeOrganisation, new BigDecimal(request.getAmount()));
            if ((Boolean) paidInfo.get("exceed").getOrElse(false)) {
                return ResponseEntity.ok(ResCode.generateMap(ResCode.UNVERIFIED_MERCHANT_EXCEED_LIMIT_TRANSACTION).toJavaMap());
            }

            if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
                response.setCode(ResCode.PAY_MERCHANT_TYPE);
                return ResponseEntity.ok(response);
            }

            WalletToWalletWithOrderResponse resp = null;

            String payeeId = organisationModule.getOrgAdminIDById(payeeOrgWallet.getOrganisationId());
            // The reference joins particulars, code and reference with single spaces, skipping
            // blank parts. Example: A1, blank, B2 gives A1 B2.
            String reference = String.join(" "
                    , List.of(request.getParticulars()).append(request.getCode()).append(request.getReference())
                            .filter(StringUtils::isNotBlank).toJavaList());

            // Only MISARA and DD are handled, compared case-insensitively. Any other method
            // leaves resp null, which is answered as FAIL below.
            if (request.getPaymentMethod().equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                TransactionTypeEnum type = TransactionTypeEnum.StaticPay;
                // Merchant coupons are allowed (true) for static payments, no shipping fee is
                // passed, and the joined reference is the merchant reference.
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
                // A failure code from the payment is returned unchanged; a null result, left by an
                // unhandled method, becomes FAIL.
                response.setCode(Option.of(resp).map(it -> it.code).getOrElse(ResCode.FAIL.getCode()).intValue());
                return ResponseEntity.ok(response);
            }

            // When the payment came from a stored static QR code and has a nonce, the code is
            // recorded as used with this payment's text fields and order id, and the order takes
            // the QR code's payer and merchant references. A qrCodeId with no stored row is
            // skipped.
            if (request.getQrCodeId() != null && request.getQrCodeId() > 0 && StringUtils.isNoneBlank(request.getNonce())) {
                String orderId = resp.getOrder().getOrderId();
                Option.of(staticQrCodeMapper.getOneById(request.getQrCodeId())).forEach(it -> {
                    staticQrCodeMapper.useQrCode(request.getNonce(), it.getId(), request.getParticulars(), request.getReference(), request.getCode(), it.getPayerReference(), it.getMerchantReference());
                    staticQrCodeMapper.updateUsed(request.getNonce(), orderId);
                    staticQrCodeMapper.updateMerchantReference(orderId, it.getPayerReference(), it.getMerchantReference());
                });
            }

            // Successful static payments always trigger sendWechatNotify and both events, unlike
            // goodsTransfer, which filters by category.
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


    /**
     * Produces the next direct-debit bank file for a caller holding the shared credentials. It
     * takes one unprocessed transfer order if any, else one unprocessed static-pay order, and
     * returns bankFileOrder's response, which builds its own header and file name. With no order
     * found, the response built here is returned with header and file name, an empty body and no
     * code set.
     */
    public ResponseEntity<?> bankFile(
            @RequestBody AppBankFileRequest request
    ) {
        AppBankFileResponse response = new AppBankFileResponse();
        StringBuilder object = new StringBuilder();
        // Wrong credentials answer FAIL before any parameter check.
        if (!request.getAccount().equals(account) || !request.getPassword().equals(password)) {
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        ResCode resCode = request.checkParams();
        if (resCode != ResCode.SUCCESS) {
            response.setCode(resCode);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        try {
            response.setBody(new ArrayList<>());

            // The UTC time string is parsed, moved forward a fixed 12 hours and reformatted;
            // characters 2 to 9 without dashes give yyMMdd and the time part without colons gives
            // HHmmss.
            String dateDay = UTCTime.getUTCTime();
            Calendar now = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateParse = sdf.parse(dateDay);
            now.setTime(dateParse);
            now.add(Calendar.HOUR, 12);//+12
            Date date = now.getTime();

            String dateStringParse = sdf.format(date);
            String nowDateTime = dateStringParse.substring(2, 10).replace("-", "");
            String nowDateTimeHour = dateStringParse.substring(11, dateStringParse.length()).replace(":", "");
            Random random = new Random();
            // The random suffix is a six-digit number from 100000 to 999998.
            Integer rmd = random.nextInt(899999) + 100000;

            // File name layout: access number, then DD., the yyMMdd date, a dot, the HHmmss time,
            // a dot and the random suffix.
            response.setFileName(BNZ_ACCESS_NO + "DD." + nowDateTime + "." + nowDateTimeHour + "." + rmd.toString());
            // Header line: record type 1, the code number, two empty fields, the account number,
            // the value 6, the date twice and the letter i.
            response.setHead("1," + BNZ_CODE_NO + ",,," + BNZ_ACCOUNT_NO + ",6," + nowDateTime + "," + nowDateTime + ",i");

            java.util.List<TransactionOrder> transactionOrderListTransfer = transactionOrderMapper.selectUnProcessTransferBNZOrders();
            java.util.List<TransactionOrder> transactionOrders = new ArrayList<>();

            // transfer orders take precedence over static-pay orders; one order per file
            if (transactionOrderListTransfer.size() > 0) {
                transactionOrders.add(transactionOrderListTransfer.get(0));
                return bankFileOrder(transactionOrders);
            } else {
                java.util.List<TransactionOrder> transactionOrderListOnline = transactionOrderMapper.selectUnProcessStaticpayBNZOrders();
                if (transactionOrderListOnline.size() > 0) {
                    transactionOrders.add(transactionOrderListOnline.get(0));
                    return bankFileOrder(transactionOrders);
                }
            }
        } catch (Exception ex) {
            response.setCode(ResCode.UNKNOW);
            ex.printStackTrace();
            log.error(ex.getMessage());
        }

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Same credential check and file naming as bankFile, but takes the first unprocessed
     * account-verification order; with none it answers FAIL.
     */
    public ResponseEntity<?> bankVerifyFile(
            @RequestBody AppBankFileRequest request
    ) {
        AppBankFileResponse response = new AppBankFileResponse();
        StringBuilder object = new StringBuilder();
        if (!request.getAccount().equals(account) || !request.getPassword().equals(password)) {
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        ResCode resCode = request.checkParams();
        if (resCode != ResCode.SUCCESS) {
            response.setCode(resCode);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        try {
            response.setBody(new ArrayList<>());

            String dateDay = UTCTime.getUTCTime();
            Calendar now = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateParse = sdf.parse(dateDay);
            now.setTime(dateParse);
            now.add(Calendar.HOUR, 12);//+12
            Date date = now.getTime();

            String dateStringParse = sdf.format(date);
            String nowDateTime = dateStringParse.substring(2, 10).replace("-", "");
            String nowDateTimeHour = dateStringParse.substring(11, dateStringParse.length()).replace(":", "");
            Random random = new Random();
            Integer rmd = random.nextInt(899999) + 100000;

            response.setFileName(BNZ_ACCESS_NO + "DD." + nowDateTime + "." + nowDateTimeHour + "." + rmd.toString());
            response.setHead("1," + BNZ_CODE_NO + ",,," + BNZ_ACCOUNT_NO + ",6," + nowDateTime + "," + nowDateTime + ",i");
            java.util.List<TransactionOrder> transactionOrders = new ArrayList<>();
            java.util.List<TransactionOrder> transactionOrderListTransfer = transactionOrderMapper.selectUnProcessVerifyBNZOrders();

            if (transactionOrderListTransfer.size() > 0) {
                transactionOrders.add(transactionOrderListTransfer.get(0));
                log.info("selectBNZOrdersByTime {}", transactionOrders);
                return bankFileOrder(transactionOrders);
            } else {
                response.setCode(ResCode.FAIL);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
        } catch (Exception ex) {
            response.setCode(ResCode.UNKNOW);
            ex.printStackTrace();
            log.error(ex.getMessage());
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Renders a bank file for the given orders: a header line, one detail record per order whose
     * bank account is longer than 14 characters, and a tail with the amount total in cents, the
     * record count and an 11-digit account hash. Each given order, written or skipped, then has
     * its id passed with the file name to updateBNZTimeByTransferOrderList. data holds the lines
     * and is set only when at least one record was written; the code is SUCCESS unless something
     * throws.
     */
    private ResponseEntity<?> bankFileOrder(
            java.util.List<TransactionOrder> transactionOrders
    ) {
        AppBankFileResponse response = new AppBankFileResponse();


        StringBuilder sb = new StringBuilder();

        try {
            response.setBody(new ArrayList<>());

            String dateDay = UTCTime.getUTCTime();
            Calendar now = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateParse = sdf.parse(dateDay);
            now.setTime(dateParse);
            now.add(Calendar.HOUR, 12);//+12
            Date date = now.getTime();

            String dateStringParse = sdf.format(date);
            String nowDateTime = dateStringParse.substring(2, 10).replace("-", "");
            String nowDateTimeHour = dateStringParse.substring(11, dateStringParse.length()).replace(":", "");
            Random random = new Random();
            Integer rmd = random.nextInt(899999) + 100000;

            response.setFileName(BNZ_ACCESS_NO + "DD." + nowDateTime + "." + nowDateTimeHour + "." + rmd.toString());
            response.setHead("1," + BNZ_CODE_NO + ",,," + BNZ_ACCOUNT_NO + ",6," + nowDateTime + "," + nowDateTime + ",i");


            log.info("selectBNZOrdersByTime {}", transactionOrders);

            Long hashSum = new Long(0);
            Long totalAmount = new Long(0);

            for (int i = 0; i < transactionOrders.size(); i++) {
                // Orders with no account, or an account of 14 characters or fewer counting dashes,
                // are logged and left out of the records, the tail total and the hash.
                if (transactionOrders.get(i).getBankAccount() != null && transactionOrders.get(i).getBankAccount().length() > 14) {

                    String bankAccount = transactionOrders.get(i).getBankAccount().replace("-", "");
                    String newHashSum = hashSumAccount(hashSum, bankAccount);
                    hashSum = Long.parseLong(newHashSum);


                    // Amounts turn into cents and are truncated: 12.34 gives 1234 and 12.345 gives
                    // 1234.
                    BigDecimal tempAmount = transactionOrders.get(i).getAmount().multiply(new BigDecimal(100));
                    Long amount = tempAmount.longValue();
                    totalAmount += amount;
                    String bnzRecord = TransferOrderToBNZFile(transactionOrders.get(i));
                    response.getBody().add(bnzRecord);
                } else {
                    log.error("bank number error" + transactionOrders.get(i));
                }
            }
            log.info("hashSum" + hashSum.toString());
            String hash = hashSum.toString();
            // The hash is cut to its last 11 digits and left-padded with zeros to 11. Example: a
            // sum of 42 is written 00000000042.
            if (hash.length() > 11) {
                hash = hash.substring(hash.length() - 11, hash.length());
            }
            while (hash.length() < 11) {
                hash = "0" + hash;
            }
            log.info(" total money {}", totalAmount);
            // Tail line: record type 3, total cents, record count and hash. Example: orders of
            // 12.34 and 5.00 give 3,1734,2 followed by the hash.
            response.setTail("3," + totalAmount.toString() + "," + response.getBody().size() + "," + hash);

            java.util.List<String> transferOrderList = new ArrayList<>();
            for (int i = 0; i < transactionOrders.size(); i++) {
                transferOrderList.add(transactionOrders.get(i).getOrderId());
            }

            if (transferOrderList.size() > 0) {
                // The update covers each order passed in, including ones skipped above for a short
                // account.
                transactionOrderMapper.updateBNZTimeByTransferOrderList(
                        transferOrderList,
                        response.getFileName());
            }

            if (response.getBody().size() > 0) {

                // Each line, header first and tail last, is followed by CRLF.
                sb.append(response.getHead());
                sb.append("\r\n");
                for (int i = 0; i < response.getBody().size(); i++) {

                    sb.append(response.getBody().get(i));
                    sb.append("\r\n");
                }
                sb.append(response.getTail());
                sb.append("\r\n");


                response.setData(sb.toString());
            }
            log.info(response.toString());
            response.setCode(ResCode.SUCCESS);
        } catch (Exception ex) {
            response.setCode(ResCode.UNKNOW);
            ex.printStackTrace();
            log.error(ex.getMessage());
        }


        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Adds one account to the running hash: characters 2 through 12 of the dash-free account, 11
     * digits, read as a number, then keeps the last 11 digits of the sum. Example: 123456789012345
     * contributes 34567890123; a running sum of 99999999999 plus 1 returns 00000000000. An account
     * shorter than 13 characters after dash removal throws StringIndexOutOfBoundsException.
     */
    private String hashSumAccount(Long hashSum, String account) {
        String part = account.replace("-", "").substring(2, 13);
        Long accountNum = Long.parseLong(part);
        Long newHashSum = hashSum + accountNum;
        String med = newHashSum.toString();
        if (med.length() > 11) {
            return med.substring(med.length() - 11);
        }
        return med;
    }

    /**
     * Formats one detail record of 13 comma-separated fields, numbered in the line comments:
     * record type 2, dash-free account, code 00, amount in truncated cents, payer name, the last
     * 12 characters of the order id as payee code and again in field 12, the fixed name Misara,
     * and empty fields elsewhere. The order id must have at least 12 characters; the payer name is
     * written as is, without quoting.
     */
    String TransferOrderToBNZFile(TransactionOrder order) {
        BigDecimal totalAmount = order.getAmount().multiply(new BigDecimal(100));
        StringBuilder sb = new StringBuilder();
        sb.append("2,"); //1 record type
        sb.append(order.getBankAccount().replace("-", "") + ","); //2 bank account
        sb.append("00,"); //3 tran code
        sb.append(totalAmount.longValue() + ","); //4amount
        sb.append(order.getPayerName() + ","); //5payer name
        sb.append(order.getOrderId().substring(order.getOrderId().length() - 12, order.getOrderId().length()) + ","); // 6Payee Code
        sb.append(",");   //7tran code
        sb.append(",");   // 8particulars
        sb.append(",");  //9ref
        sb.append("Misara,");  //10name
        sb.append(",");   // 11Payee Note Text
        sb.append(order.getOrderId().substring(order.getOrderId().length() - 12, order.getOrderId().length()) + ","); //12 other pay
        sb.append("");   //13WHT
        return sb.toString();
    }

    /**
     * Shared wallet gate for the payBy helpers. In order: payer and payee wallets exist and are
     * enabled, both organisations exist, the payer is not a company, the wallets belong to
     * different organisations, both carry the MISARA gateway, and the currencies pair under one of
     * four rules. The first failing check's code is returned; no currency pairing gives UNKNOW.
     * The payer wallet is given, so no other wallet is tried.
     */
    WalletToWalletResponse checkWallet(
            String payerWalletId,
            String payeeWalletId
    ) {
        WalletToWalletResponse response = new WalletToWalletResponse();

        OrgWallet payerWallet = organisationModule.getWalletByCode(payerWalletId);
        if (payerWallet == null || payerWallet.getDisabled().intValue() != 0) {
            response.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
            return response;
        }

        OrgWallet payeeWallet = organisationModule.getWalletByCode(payeeWalletId);

        if (payeeWallet == null || payeeWallet.getDisabled().intValue() != 0) {
            response.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
            return response;
        }

        Organisation payeeOrganisation = organisationModule.getOrg(payeeWallet.getOrganisationId().intValue());
        Organisation payerOrganisation = organisationModule.getOrg(payerWallet.getOrganisationId().intValue());

        if (payeeOrganisation == null || payerOrganisation == null) {
            response.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
            return response;
        }

        if (payerOrganisation.getMerchantType() == MerchantType.COMPANY) {
            response.setCode(ResCode.APP_PAYMENT_PAYER_MUST_INDIVIDUAL);
            return response;
        }

        if (payeeWallet.getOrganisationId().equals(payerWallet.getOrganisationId())) {
            response.setCode(ResCode.APP_PAYMENT_PAYER_PAYEE_WALLET_ORG_DIFF);
            return response;
        }

        PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(PaymentType.MISARA.getFlag().toLowerCase());
        if (!checkPaymentMethod(paymentGateway, payerWallet)) {
            response.setCode(ResCode.APP_PAYMENT_PAYER_NOT_EXIST_PAYMENT);
            return response;
        }

        if (!checkPaymentMethod(paymentGateway, payeeWallet)) {
            response.setCode(ResCode.APP_PAYMENT_PAYEE_NOT_EXIST_PAYMENT);
            return response;
        }

        // Same four rules as walletVerify: both CNY need equal organisation primary currencies, a
        // CNY payer needs its organisation's primary currency to equal the payee wallet's, a CNY
        // payee the reverse, and otherwise the currencies must match.
        if (payerWallet.getCurrency().equals(CurrencyType.CNY.getId()) && payeeWallet.getCurrency().equals(CurrencyType.CNY.getId())) {
            if (payeeOrganisation.getPrimaryCurrencyId().equals(payerOrganisation.getPrimaryCurrencyId())) {
                response.setCode(ResCode.SUCCESS);
                return response;
            }
        } else if (payerWallet.getCurrency().equals(CurrencyType.CNY.getId())) {
            if (payerOrganisation.getPrimaryCurrencyId().equals(payeeWallet.getCurrency())) {
                response.setCode(ResCode.SUCCESS);
                return response;
            }
        } else if (payeeWallet.getCurrency().equals(CurrencyType.CNY.getId())) {
            if (payeeOrganisation.getPrimaryCurrencyId().equals(payerWallet.getCurrency())) {
                response.setCode(ResCode.SUCCESS);
                return response;
            }
        } else {
            if (payeeWallet.getCurrency().equals(payerWallet.getCurrency())) {
                response.setCode(ResCode.SUCCESS);
                return response;
            }
        }


        response.setCode(ResCode.UNKNOW);
        return response;
    }

    /**
     * Logs the call, runs checkWallet and, only on SUCCESS, forwards each argument to
     * AppPaymentService.payByMisaraForStatic. A failed check returns a response carrying just the
     * check's code. Exceptions are not caught here and reach the calling handler's catch.
     */
    private WalletToWalletWithOrderResponse payByMisaraForStatic(
            String payerId,
            String payerWalletId,
            String payeeId,
            String payeeWalletId,
            BigDecimal amount,
            BigDecimal shippingFee,
            java.util.List<AppStaticPayCoupon> coupons,
            boolean allowMerchantCoupons,
            String callbackUrl,
            String merchantReference,
            TransactionTypeEnum type,
            String nonce
    ) {
        Gson gson = new Gson();
        log.info(
                "PayByMisaraForStatic: payerId = " + payerId
                        + ", payerWalletId = " + payerWalletId
                        + ", payeeId = " + payeeId
                        + ", payeeWalletId = " + payeeWalletId
                        + ", amount = " + amount
                        + ", coupons = " + gson.toJson(coupons)
                        + ", callbackUrl = " + callbackUrl
                        + ", merchantReference = " + merchantReference
                        + ", type = " + type.getDesc()
                        + ", nonce = " + nonce
        );
        WalletToWalletResponse checkWalletResult = checkWallet(payerWalletId, payeeWalletId);
        if (checkWalletResult.code != ResCode.SUCCESS.getCode().intValue()) {
            WalletToWalletWithOrderResponse response = new WalletToWalletWithOrderResponse();
            response.setCode(checkWalletResult.code);
            return response;
        }
        return appPaymentService.payByMisaraForStatic(
                payerId,
                payerWalletId,
                payeeId,
                payeeWalletId,
                amount,
                shippingFee,
                coupons,
                allowMerchantCoupons,
                callbackUrl,
                merchantReference,
                type,
                nonce
        );
    }

    private WalletToWalletResponse payByMisara(
            String payerId,
            String payerWalletId,
            String payeeId,
            String payeeWalletId,
            BigDecimal amount,
            String couponCode,
            String callbackUrl,
            String merchantReference,
            TransactionTypeEnum type,
            String nonce
    ) {
        log.info("MisaraPayment PayerId:" + payerId);
        WalletToWalletResponse response = new WalletToWalletResponse();

        // Unlike payByMisaraForStatic, any exception from the wallet check or the service becomes
        // UNKNOW.
        try {
            // Used by remittanceTransfer; a non-zero checkWallet code is returned before the
            // service is called.
            WalletToWalletResponse checkRes = checkWallet(payerWalletId, payeeWalletId);
            if (checkRes.code != 0) {
                response.setCode(checkRes.code);
                return response;
            }
            return appPaymentService.payByMisara(payerId, payerWalletId, payeeId, payeeWalletId, amount, couponCode, callbackUrl, merchantReference, type, nonce);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
            return response;
        }

    }

    /**
     * Forwards a POLIPAY payment without any wallet check. The service call takes payee id and
     * wallet before payer id and wallet; exceptions become UNKNOW.
     */
    private WalletToWalletResponse payByPoliPay(
            String payerId,
            String payerWalletId,
            String payeeId,
            String payeeWalletId,
            BigDecimal amount,
            String couponCode,
            String callbackUrl,
            String merchantReference,
            TransactionTypeEnum type
    ) {
        WalletToWalletResponse response = new WalletToWalletResponse();
        try {
            return appPaymentService.payByPolipay(payeeId, payeeWalletId, payerId, payerWalletId, amount, callbackUrl, merchantReference, type);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
            return response;
        }
    }

    /**
     * Forwards a POLIPAY payment with coupons and shipping fee, in payer-first order and without a
     * wallet check; exceptions become UNKNOW.
     */
    private WalletToWalletWithOrderResponse payByPolipayWithCoupons(
            String payerId,
            String payerWalletId,
            String payeeId,
            String payeeWalletId,
            BigDecimal amount,
            BigDecimal shippingFee,
            java.util.List<AppStaticPayCoupon> coupons,
            boolean allowMerchantCoupons,
            String callbackUrl,
            String merchantReference,
            TransactionTypeEnum type
    ) {
        WalletToWalletWithOrderResponse response = new WalletToWalletWithOrderResponse();
        try {
            return appPaymentService.payByPolipayWithCoupons(
                    payerId,
                    payerWalletId,
                    payeeId,
                    payeeWalletId,
                    amount,
                    shippingFee,
                    coupons,
                    allowMerchantCoupons,
                    callbackUrl,
                    merchantReference,
                    type
            );
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            response.setCode(ResCode.UNKNOW);
            return response;
        }
    }

    /**
     * Runs checkWallet, then requires the payer wallet to be found for payerId and enabled; that
     * test comes first, so its code wins over a checkWallet failure. Only then does the service
     * run the direct debit with the chosen bank id. Exceptions reach the caller.
     */
    private WalletToWalletWithOrderResponse payByDirectDebitForStatic(String payerId, String payerWalletId,
                                                                      String payeeId, String payeeWalletId, BigDecimal amount, BigDecimal shippingFee,
                                                                      java.util.List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons, String callbackUrl,
                                                                      String reference, APPFuncType funcType, String bankID, String nonce) {
        Gson gson = new Gson();
        log.info("PayByDirectDebitForStatic: payerId = " + payerId + ", payerWalletId = " + payerWalletId
                + ", payeeId = " + payeeId + ", payeeWalletId = " + payeeWalletId + ", amount = " + amount
                + ", coupons = " + gson.toJson(coupons)
                + ", callbackUrl = " + callbackUrl + ", reference = " + reference + ", app func type = " + funcType.getFlag() + ", bank id = " + bankID + ", nonce = " + nonce);
        WalletToWalletResponse checkResult = checkWallet(payerWalletId, payeeWalletId);
        OrgWallet payerWallet = organisationModule.getOrgWallet(payerWalletId, payerId);
        if (payerWallet == null || payerWallet.getDisabled() != 0) {
            WalletToWalletWithOrderResponse response = new WalletToWalletWithOrderResponse();
            response.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
            return response;
        }
        if (checkResult.code != ResCode.SUCCESS.getCode()) {
            WalletToWalletWithOrderResponse response = new WalletToWalletWithOrderResponse();
            response.setCode(checkResult.code);
            return response;
        }
        return appPaymentService.payByDirectDebitForStatic(payerId, payerWalletId, payeeId, payeeWalletId, amount, shippingFee, coupons, allowMerchantCoupons, bankID, callbackUrl, reference,funcType,nonce);

    }

    /**
     * Routes a bank payment by function after the payer-wallet and checkWallet checks: Transfer
     * goes to the bank-account path, Scan and Online to the credit path with a null extra
     * argument, and any other function returns null. Exceptions become UNKNOW.
     */
    private WalletToWalletResponse payByBNZ(String payerId, String payerWalletId,
                                            String payeeId, String payeeWalletId, BigDecimal amount, String coupon,
                                            String callbackUrl, String reference, APPFuncType funcType, String bankID, String nonce) {
        WalletToWalletResponse response = new WalletToWalletResponse();
        try {
            OrgWallet payerWallet = organisationModule.getOrgWallet(payerWalletId, payerId);
            if (payerWallet == null || payerWallet.getDisabled() != 0) {
                response.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
                return response;
            }
            WalletToWalletResponse checkRes = checkWallet(payerWalletId, payeeWalletId);
            if (checkRes.code != 0) {
                response.setCode(checkRes.code);
                return response;
            }
            if (funcType == APPFuncType.Transfer) {
                return appPaymentService.payByBNZBankAccount(payerId, payerWalletId,
                        payeeId, payeeWalletId, amount, coupon,
                        callbackUrl, reference, bankID, funcType);
            } else if (funcType == APPFuncType.Scan || funcType == APPFuncType.Online) {
                return appPaymentService.payByBNZCredit(payerId, payerWalletId, payeeId,
                        payeeWalletId, amount, coupon, bankID,
                        callbackUrl, reference, null, funcType, nonce);
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.info(ex.getMessage());
            response.setCode(ResCode.UNKNOW);
            return response;
        }
    }

    /**
     * True only when the gateway exists, is enabled and its id appears exactly among the wallet's
     * comma-separated method ids. Example: methods 1,3,7 and gateway id 3 pass; 1, 3 fails for id
     * 3 because entries are not trimmed. Each failure is logged with the gateway and account code.
     */
    private boolean checkPaymentMethod(PaymentGateway paymentGateway, OrgWallet wallet) {
        if (paymentGateway == null || !paymentGateway.isEnabled()) {
            log.error(String.valueOf(paymentGateway) + " " + wallet.getAccountCode());
            return false;
        }
        String walletPaymentMethod = wallet.getPaymentMethod();
        if (StringUtils.isBlank(walletPaymentMethod)) {
            log.error(paymentGateway.toString() + " " + wallet.getAccountCode());
            return false;
        }
        Set<String> paymentMethodSet = new HashSet<>(Arrays.asList(walletPaymentMethod.split(",")));
        if (!paymentMethodSet.contains(String.valueOf(paymentGateway.getId()))) {
            log.error(paymentGateway.toString() + " " + wallet.getAccountCode());
            return false;
        }
        return true;
    }

    /**
     * verify bank account from bnz
     */
    @RequestMapping(value = "/org/bnz/account_verify", method = RequestMethod.POST)
    public ResponseEntity<?> bankVerifyAccount(@RequestBody AppDDVerifyRequest request) {
        // Starts a bank-account verification for a user under the shared credentials: a pending DD
        // verification debit of a small random amount is created and submitted through
        // cfgTokenService.DD. The amount and order id are returned with SUCCESS only when DD
        // accepts; otherwise the code is FAIL, though the order may already be stored.
        AppDDVerifyResponse response = new AppDDVerifyResponse();
        if (request.getAccount().equals(account) && request.getPassword().equals(password)) {
            int max = 9;
            int min = 1;
            SecureRandom random = new SecureRandom();

            // generate 0.xx one to nine number
            int s1 = random.nextInt(max) % (max - min + 1) + min;
            // nextInt(9) gives 0 to 8, the modulo by 9 leaves it unchanged and adding 1 yields 1
            // to 9. Example: draws 2 and 6 give digits 3 and 7 and an amount of 0.37. Amounts
            // range from 0.11 to 0.99 with no zero digit.
            int s2 = random.nextInt(max) % (max - min + 1) + min;
            String sb = "0." + s1 + s2;
            BigDecimal decimal = new BigDecimal(sb);
            TransactionOrder transactionOrder = createBNZVerifyTransaction(request.getUserId(), decimal, request.getAccountNumber(), request.getHolderName());
            if (transactionOrder != null) {
                response.setMoney(decimal);
                response.setOrderID(transactionOrder.getOrderId());
                response.setCode(ResCode.SUCCESS);
                log.info(response.toString());
                // The debit request mirrors the stored order: gateway DD, order id as customer
                // order id, amount, payer name and dash-free account, with the configured callback
                // URL.
                DDRequest ddRequest = new DDRequest();
                ddRequest.setGateway(PaymentType.DD.toString());
                ddRequest.setCustomerOrderId(transactionOrder.getOrderId());
                ddRequest.setPayAmount(transactionOrder.getAmount());
                ddRequest.setCurrency(transactionOrder.getPayCurrency());
                ddRequest.setCurrency(transactionOrder.getCurrency());
                ddRequest.setCallbackUrl(CFG_CALLBACK_URL);
                ddRequest.setBankAccountName(transactionOrder.getPayerName());
                ddRequest.setBankAccountNumber(transactionOrder.getBankAccount());
                ddRequest.setTransactionType(transactionOrder.getType());
                // The gateway order id is the registered company name of the order's organisation,
                // or null when either is missing.
                ddRequest.setGatewayOrderId(
                        Option.of(transactionOrder.getOrganisationId()).map(it -> organisationModule.getOrg(it.intValue())).flatMap(Option::of).map(Organisation::getRegisteredCompanyName).getOrNull());
                if ( cfgTokenService.DD( ddRequest ) ) {
                    return new ResponseEntity<>(response, HttpStatus.OK);
                }
            }
            log.info(response.toString());
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        response.setCode(ResCode.FAIL);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * verify bank account from bnz
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public ResponseEntity<?> bankVerifyNotifyConfirm(@RequestBody RequestBNZFileBody request) {
        // Processes the bank's result report for a submitted file. resultBody arrives as a path on
        // this server; the file is read and its text replaces it. The XML ReportSummary then gives
        // file name, processing status and fatal error count, and bnzNotify settles the orders
        // selected by that file name as success or failure. Runs in a transaction rolled back on
        // RuntimeException.
        AppDDVerifyResponse response = new AppDDVerifyResponse();
        if (request.getAccount().equals(account) && request.getPassword().equals(password)) {
            log.info(request.toString());
            if (StringUtils.isBlank(request.getResultBody())) {
                log.error("error to process bnz file that come from script!!! ");
                response.setCode(ResCode.FAIL);
                response.message = "error to process bnz file that come from script!!! ";
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
            String pathResult = request.getResultBody();
            // The path is used as given; a relative path resolves against the process's working
            // directory.
            File fileResult = new File(pathResult);
            InputStreamReader readerResult = null;
            try {
                readerResult = new InputStreamReader(new FileInputStream(fileResult));
                BufferedReader brResult = new BufferedReader(readerResult);
                String resultBody = "";
                String read = null;
                // Lines are appended one by one, each with CRLF, so the text ends with CRLF.
                while ((read = brResult.readLine()) != null) {
                    resultBody = resultBody + read + "\r\n";
                }
                request.setResultBody(resultBody);
            } catch (FileNotFoundException e) {
                log.error(e.getMessage());
                response.setCode(ResCode.FAIL);
                response.message = "error for InputStreamReader!";
                return new ResponseEntity<>(response, HttpStatus.OK);
            } catch (Exception e) {
                log.error(e.getMessage());
                response.setCode(ResCode.FAIL);
                response.message = "error for InputStreamReader!";
                return new ResponseEntity<>(response, HttpStatus.OK);
            } finally {
                if (readerResult != null) {
                    try {
                        readerResult.close();
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
            }
            log.info(request.toString());
            Document doc = null;
            try {
                SAXReader reader = new SAXReader();
                // no external entities or DTDs are loaded from the report
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                doc = reader.read(new StringReader(request.getResultBody()));
            } catch (DocumentException | SAXException e) {
                log.error("parse xml failed. ", e);
                response.setCode(ResCode.FAIL);
                response.message = "parse xml failed";
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
            Element rootElement = doc.getRootElement();
            // A missing ReportSummary or child element throws NullPointerException here, outside
            // the inner try, so it leaves the method and the transaction rolls back.
            if (rootElement != null) {
                Element summaryElement = rootElement.element("ReportSummary");
                Element statusElements = summaryElement.element("ProcessingStatus");
                Element fileNameElements = summaryElement.element("FileName");
                Element errorNumberElements = summaryElement.element("TotalNumberOfFatalErrors");
                String fileName = fileNameElements.getStringValue();
                String statucCode = statusElements.getStringValue();
                String totalNumberOfFatalErrors = errorNumberElements.getStringValue();

                try {
                    // status 000 without fatal errors: the file was processed successfully
                    if (statucCode.equals("000") && totalNumberOfFatalErrors.equals("0")) {
                        // Success means status 000 with zero fatal errors, compared as strings;
                        // anything else settles the file's orders as failed.
                        RequestBNZBody requestBNZBody = new RequestBNZBody();
                        requestBNZBody.setName(fileName);
                        bnzNotify(requestBNZBody, true);
                        response.setCode(ResCode.SUCCESS);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    } else {
                        log.error("error to process bnz file  " + statucCode + " " + totalNumberOfFatalErrors);
                        RequestBNZBody requestBNZBody = new RequestBNZBody();
                        requestBNZBody.setName(fileName);
                        bnzNotify(requestBNZBody, false);
                        response.setCode(ResCode.FAIL);
                        return new ResponseEntity<>(response, HttpStatus.OK);
                    }
                } catch (Exception e) {
                    // An exception from bnzNotify is logged and swallowed here, so no rollback
                    // happens and the answer is FAIL.
                    log.error(e.getMessage());
                }
            }
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        response.setCode(ResCode.FAIL);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * verify bank account from bnz
     */
    public String bnzNotify(@RequestBody RequestBNZBody params, boolean success) {
        // Settles DD verification orders selected by the given file name. Only orders of type
        // DDVerify, status pending, method DD and a non-blank bank time are touched. On success
        // each emits the bind-success event, becomes success and gets verify status pending; on
        // failure each emits the bind-failed event, which also carries the account name, and
        // becomes fail. A null list does nothing; the method returns null.
        log.info("bnzNotify data : [{}]", params);
        log.info(params.toString());
        java.util.List<TransactionOrder> transferOrderList = transactionOrderMapper.selectUnVerifyTransferBNZOrdersByBNZTime(params.getName());

        if (transferOrderList != null) {
            for (TransactionOrder order : transferOrderList) {
                if (success) {
                    if (order.getType().equalsIgnoreCase(TransactionTypeEnum.DDVerify.getDesc()) &&
                            order.getStatus().equals(TransactionStatus.pending) &&
                            order.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag()) &&
                            StringUtils.isNotBlank((order.getBnzTime()))) {
                        UserVerifyBankAccount userVerifyBankAccount = new UserVerifyBankAccount();
                        userVerifyBankAccount.setUserID(order.getUserId());
                        userVerifyBankAccount.setUserName(order.getPayerName());
                        userVerifyBankAccount.setOrderID(order.getOrderId());
                        // The event carries the dash-free account number and a masked copy from
                        // FinancialUtils.
                        userVerifyBankAccount.setAccountNumber(order.getBankAccount().replace("-",""));
                        userVerifyBankAccount.setHiddenAccountNumber(FinancialUtils.maskBankAccountNumber(order.getBankAccount()));
                        userVerifyBankAccount.setFileName(params.getName());
                        eventRegisterModule.DoEvent(MisaraEventType.USER_BIND_BANK_ACCOUNT_SUCCESS, new Gson().toJson(userVerifyBankAccount));
                        // The status updates follow the event, so the event is already sent if an
                        // update then fails.
                        transactionOrderModule.updateOrder(order.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
                        transactionOrderModule.updateOrder(order.getOrderId(), VerifyStatus.pending, UTCTime.getUTCTime());
                    }
                } else  {
                    if (order.getType().equalsIgnoreCase(TransactionTypeEnum.DDVerify.getDesc()) &&
                            order.getStatus().equals(TransactionStatus.pending) &&
                            order.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag()) &&
                            StringUtils.isNotBlank((order.getBnzTime()))) {
                        UserVerifyBankAccount userVerifyBankAccount = new UserVerifyBankAccount();
                        userVerifyBankAccount.setUserID(order.getUserId());
                        userVerifyBankAccount.setUserName(order.getPayerName());
                        userVerifyBankAccount.setOrderID(order.getOrderId());
                        userVerifyBankAccount.setAccountNumber(order.getBankAccount().replace("-",""));
                        userVerifyBankAccount.setHiddenAccountNumber(FinancialUtils.maskBankAccountNumber(order.getBankAccount()));
                        userVerifyBankAccount.setFileName(params.getName());
                        userVerifyBankAccount.setAccountName(order.getPayerName());
                        eventRegisterModule.DoEvent(MisaraEventType.USER_BIND_BANK_ACCOUNT_FAILED,new Gson().toJson(userVerifyBankAccount));
                        transactionOrderModule.updateOrder(order.getOrderId(), TransactionStatus.fail, UTCTime.getUTCTime());
                    }

                }
            }
        }
        log.info("finished");
        return null;
    }
/**
     * confirm verify account notify
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public ResponseEntity<?> bankVerifyAccountConfirm(@RequestBody AppDDVerifyConfirmRequest request) {
        // Marks one DD verification order as success when it is still pending, paid by DD and has
        // a non-blank bank time; anything else answers FAIL. Unlike bnzNotify it emits no event
        // and leaves the verify status unchanged.
        AppDDVerifyResponse response = new AppDDVerifyResponse();
        if (request.getAccount().equals(account) && request.getPassword().equals(password)) {
            TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(request.getOrderID());
            if (transactionOrder != null && transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.DDVerify.getDesc())) {
                if (transactionOrder.getStatus().equals(TransactionStatus.pending) &&
                        transactionOrder.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag()) &&
                        StringUtils.isNotBlank((transactionOrder.getBnzTime()))) {
                    transactionOrderModule.updateOrder(transactionOrder.getOrderId(), TransactionStatus.success, UTCTime.getUTCTime());
                    response.setCode(ResCode.SUCCESS);
                    return new ResponseEntity<>(response, HttpStatus.OK);
                } else {
                    log.error("cannot finished the transfer from " + transactionOrder.toString() + " by BNZ ");
                }
            }
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        response.setCode(ResCode.FAIL);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Builds and stores the pending verification debit: the order id comes from the DD counter,
     * the account is the first wallet of the user's organisation, amount, pay amount and left
     * amount equal the test amount, fees and gross are zero, the gateway id is looked up for dd,
     * and the UTC time serves as create and modify date. Returns null on any exception, including
     * a missing user, organisation, wallet or gateway.
     */
    TransactionOrder createBNZVerifyTransaction(String payerId, BigDecimal amount, String accountNumber, String holderName) {
        TransactionOrder txn = new TransactionOrder();
        try {
            Organisation organisationPayer = organisationModule.getOrg(organisationModule.getOrgUserByCode(payerId).getOrganisationId());
            java.util.List<OrgWallet> orgWalletList = organisationModule.getOrgWalletList(organisationPayer.getId());

            OrgWallet wallet = orgWalletList.get(0);
            txn.setOrderId(generateDDOrderId(SYSTEM_ENV));
            txn.setNonce("");

            txn.setType(TransactionTypeEnum.DDVerify.getDesc());
            txn.setInApp(InApp.YES.getId());
            txn.setAmount(amount);
            txn.setPayAmount(txn.getAmount());
            txn.setLeftAmount(txn.getAmount());
            txn.setAccountCode(wallet.getAccountCode());
            txn.setProductType(null);

            txn.setBankAccount(accountNumber.replace("-", ""));
            txn.setPayerName(holderName);

            // a CNY wallet is booked in the organisation's primary currency
            String walletCcy = CurrencyType.getEnum(wallet.getCurrency().intValue()).getDescEng();
            String primaryCcy = walletCcy;
            // Example: a CNY wallet in an organisation whose primary currency is NZD books the
            // debit in NZD; any other wallet currency is used as is.
            if (walletCcy.equals(CurrencyType.CNY.getDescEng())) {
                Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId().intValue());
                primaryCcy = CurrencyType.getEnum(organisation.getPrimaryCurrencyId().intValue()).getDescEng();
            }

            txn.setCurrency(primaryCcy);
            txn.setPayCurrency(primaryCcy);

            txn.setPayerId(payerId);
            txn.setOrganisationId(wallet.getOrganisationId());
            txn.setUserId(payerId);

            txn.setStatus(TransactionStatus.pending);

            //paymentMethod
            String paymentMethod = PaymentType.DD.getFlag().toLowerCase();
            txn.setPaymentMethod(paymentMethod);

            //gateway
            PaymentGateway paymentGateway = gateWayDataModule.getPaymentIdByGateway(paymentMethod);
            txn.setGateway(paymentGateway.getId());
            txn.setIp(null);

            //productName
            txn.setProductName("ddverify");

            //payeeName
            txn.setPayeeName(wallet.getAccountName());

            txn.setReturnUrl("");
            txn.setCallbackUrl("");
            txn.setPresentQr(null);
            txn.setHostType(Integer.valueOf(PaymentHostedType.MISARA_HOSTED.getCode()));
            txn.setGoodsDetail(null);
            txn.setMerchantFee(BigDecimal.ZERO);
            txn.setGatewayFee(BigDecimal.ZERO);
            txn.setGross(BigDecimal.ZERO);
            txn.setNet(BigDecimal.ZERO);

            String time = UTCTime.getUTCTime();
            txn.setCreateDate(time);
            txn.setModifyDate(time);

            txn.setPayAccountId(wallet.getAccountCode());
            txn.setPayOrgId(organisationPayer.getId());

            // The order is stored last, so a failure in any earlier step stores nothing.
            transactionOrderModule.addOrder(txn);


        }  catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex.getMessage());
            return null;
        }

        log.info(" ------createTransaction finished " + txn);
        return txn;

    }


    /**
     * Order id built from the general auto-increment counter in the NoSQL store and the
     * environment tag.
     */
    private String generateOrderId(String env){
        String autoIncrementId = noSqlServiceModule.getAutoIncrementOrderID();
        return GenerateTransactionOrderId.getTransactionOrderId(null,false,autoIncrementId,env);
    }


    /**
     * Same id format from a separate DD counter, so verification orders draw from their own
     * sequence.
     */
    private String generateDDOrderId(String env){
        String autoIncrementId = noSqlServiceModule.getAutoDDIncrementOrderID();
        return GenerateTransactionOrderId.getTransactionOrderId(null,false,autoIncrementId,env);
    }

    /**
     * Two-level permission check for e-wallet payers: the user must hold the function's
     * permission, then the payment method must be enabled for that function. Scan, Transfer,
     * Online and CCFX each have their own permission and failure code. Methods are compared
     * ignoring case; methods other than MISARA, DD, POLIPAY, WECHAT and ALIPAY skip the second
     * level, and any other function, including null, returns SUCCESS.
     */
    private ResCode checkEwalletPermission(String userId, String paymentMethod, APPFuncType appFuncType) {

        if (appFuncType == APPFuncType.Scan) {
            if (!eWalletPermissionModule.HasPermission(userId, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                log.error("error for " + userId);
                return ResCode.PERMISSION_SCAN_LIMITED;
            }
            if (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.MISARA, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_SCAN_LIMITED;
                }

            } else if (paymentMethod.equalsIgnoreCase(PaymentType.DD.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.DD, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_SCAN_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.POLIPAY, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_SCAN_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.WECHAT.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.WECHAT, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_SCAN_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.ALIPAY.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.ALIPAY, IEWalletPermissionModule.FuncType.SCAN_STATIC)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_SCAN_LIMITED;
                }
            }
        } else if (appFuncType == APPFuncType.Transfer) {
            if (!eWalletPermissionModule.HasPermission(userId, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                log.error("error for " + userId);
                return ResCode.PERMISSION_TRANSFER_LIMITED;
            }

            if (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.MISARA, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_TRANSFER_LIMITED;
                }

            } else if (paymentMethod.equalsIgnoreCase(PaymentType.DD.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.DD, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_TRANSFER_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.POLIPAY, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_TRANSFER_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.WECHAT.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.WECHAT, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_TRANSFER_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.ALIPAY.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.ALIPAY, IEWalletPermissionModule.FuncType.APP_TRANSFER)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_TRANSFER_LIMITED;
                }
            }

        } else if (appFuncType == APPFuncType.Online) {
            if (!eWalletPermissionModule.HasPermission(userId, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                log.error("error for " + userId);
                return ResCode.PERMISSION_ONLINE_LIMITED;
            }

            if (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.MISARA, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_ONLINE_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.DD.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.DD, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_ONLINE_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.POLIPAY, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_ONLINE_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.WECHAT.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.WECHAT, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_ONLINE_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.ALIPAY.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.ALIPAY, IEWalletPermissionModule.FuncType.APP_E_PAY)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_ONLINE_LIMITED;
                }
            }

        } else if (appFuncType == APPFuncType.CCFX) {
            if (!eWalletPermissionModule.HasPermission(userId, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                log.error("error for " + userId);
                return ResCode.PERMISSION_CCFX_LIMITED;
            }

            if (paymentMethod.equalsIgnoreCase(PaymentType.MISARA.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.MISARA, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_CCFX_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.DD.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.DD, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_CCFX_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.POLIPAY.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.POLIPAY, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_CCFX_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.WECHAT.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.WECHAT, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_CCFX_LIMITED;
                }
            } else if (paymentMethod.equalsIgnoreCase(PaymentType.ALIPAY.getFlag())) {
                if (!eWalletPermissionModule.HasPermission(PaymentType.ALIPAY, IEWalletPermissionModule.FuncType.APP_CCFX)) {
                    log.error("error for " + userId);
                    return ResCode.PERMISSION_CCFX_LIMITED;
                }
            }
        }

        return ResCode.SUCCESS;

    }

    /**
     * Rereads the order by id and hands it to the async notifier; blank ids and unknown orders are
     * ignored.
     */
    private void sendWechatNotify(String txnId) {
        if (StringUtils.isNotBlank(txnId)) {
            TransactionOrder txn = transactionOrderModule.getOrderByOrderID(txnId);
            if (txn != null) {
                asyncService.notifyWechat(txn);
            }
        }
    }

    public static void main (String[] args) {
        String hash = "4741347057";
        AppPaymentController appPaymentController = new AppPaymentController();
        AppBankFileRequest requestData = new AppBankFileRequest();
        appPaymentController.bankFile(requestData);

        Long hashSum = new Long(0L);
        String newHashSum = appPaymentController.hashSumAccount(hashSum, "010787028606400");
        hashSum = Long.parseLong(newHashSum);
    }


}
