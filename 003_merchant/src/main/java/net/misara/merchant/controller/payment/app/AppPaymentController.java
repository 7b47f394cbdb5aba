package net.misara.merchant.controller.payment.app;

import net.misara.common.remittance.RemittanceLimit;
import net.misara.common.remittance.RemittanceReceiverService;
import net.misara.common.repository.ConfigurationMapper;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * As a RestController, handler return values are written to the response body rather than resolved
 * as view names.
 */
@RestController
public class AppPaymentController {

    private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

    /**
     * Every ${...} placeholder here has no default, so a missing property stops the application
     * context from starting instead of leaving the field null.
     */
    @Value("${payment.unverified.merchant.exceed.limitation.url}")
    private String exceedLimitationUrl;
    /**
     * The limit is kept as text; it has to be parsed to a number wherever it is used, and text
     * that is not numeric fails there, not at startup.
     */
    @Value("${payment.unverified.merchant.limit.amount}")
    private String paidAmountLimit;
    /**
     * Same as the amount limit: a String until parsed at the point of use.
     */
    @Value("${payment.unverified.merchant.limit.count}")
    private String paidCountLimit;

    /**
     * Field injection is required by default: if no bean of this type exists, startup fails rather
     * than the controller running with a null dependency.
     */
    @Autowired
    private IOrganisationModule organisationModule;
    @Autowired
    private IGateWayDataModule gateWayDataModule;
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
    @Autowired
    private GatewayService gatewayService;
    @Autowired
    private IPermissionModule permissionModule;

    @Autowired
    private VirtualGoodsOrderMapper virtualGoodsOrderMapper;

    @Autowired
    private VirtualGoodsMapper virtualGoodsMapper;

    @Autowired
    private IEWalletPermissionModule eWalletPermissionModule;

    @Autowired
    private EventRegisterModule eventRegisterModule;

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

    @Autowired
    private RemittanceLimit remittanceLimit;

    @Autowired
    private RemittanceReceiverService remittanceReceiverService;

    @Value("${bnz.account.no}")
    private String BNZ_ACCOUNT_NO;
    @Value("${bnz.code.no}")
    private String BNZ_CODE_NO;
    @Value("${bnz.access.no}")
    private String BNZ_ACCESS_NO;

    @Value("${inner.account}")
    private String account;
    @Value("${inner.password}")
    private String password;

    @Value("${system.env}")
    private String SYSTEM_ENV;

    @Value("${remittance.receiver.wallet}")
    private String REMITTANCE_RECEIVER_WALLET;

    @Value("${remittance.receiver.id}")
    private String REMITTANCE_RECEIVER_ID;


    @Value("${cfg.callback_url}")
    private String CFG_CALLBACK_URL;


    @Value("${app.coupons.url}")
    private String APP_COUPONS_URL;

    @Value("${app.coupons.url.new}")
    private String APP_COUPONS_URL_NEW;

    @Value("${app.coupons.universalWalletId}")
    private String APP_COUPONS_UNIVERSAL_WALLET_ID;


    /**
     * Holds the raw property text, so several active profiles arrive as one comma-separated
     * string, e.g. "prod,worker", not as a single profile name.
     */
    @Value("${spring.profiles.active}")
    private String profile;

    /**
     * Takes no input and returns nothing, so the client gets an empty 200 response, sent only
     * after rescanRequest returns; any exception it throws goes to Spring's error handling
     * instead.
     */
    @RequestMapping(value = "/trigger-dd", method = RequestMethod.GET)
    public void triggerDDSend(){
        cfgTokenService.rescanRequest();
    }

    @Value("${google.recaptcha.secret}")
    private String reCaptchaSecret;


}
