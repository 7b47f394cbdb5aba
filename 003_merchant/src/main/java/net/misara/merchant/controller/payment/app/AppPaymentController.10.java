package net.misara.merchant.controller.payment.app;
import java.math.BigDecimal;
import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.InApp;
import net.misara.common.domain.PaymentHostedType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.GenerateTransactionOrderId;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.app.request.AppBankFileRequest;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.service.AsyncService;
import net.misara.merchant.service.IEWalletPermissionModule;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppPaymentController {
    private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private IGateWayDataModule gateWayDataModule;

    @Autowired
    private IEWalletPermissionModule eWalletPermissionModule;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private AsyncService asyncService;

    @Value("${system.env}")
    private String SYSTEM_ENV;


    /**
     * Builds and stores a pending direct-debit verify order for the payer's first wallet. Any
     * failure, such as an unknown payer code, an empty wallet list or a null account number, is
     * caught, logged and turned into a null return, so callers must check for null.
     */
    TransactionOrder createBNZVerifyTransaction(String payerId, BigDecimal amount, String accountNumber, String holderName) {
        TransactionOrder txn = new TransactionOrder();
        try {
            Organisation organisationPayer = organisationModule.getOrg(organisationModule.getOrgUserByCode(payerId).getOrganisationId());
            java.util.List<OrgWallet> orgWalletList = organisationModule.getOrgWalletList(organisationPayer.getId());

            // Only the first wallet is used. An empty list throws here and ends in the null
            // return.
            OrgWallet wallet = orgWalletList.get(0);
            // Verify orders take their number from the DD sequence, not the general order
            // sequence.
            txn.setOrderId(generateDDOrderId(SYSTEM_ENV));
            txn.setNonce("");

            txn.setType(TransactionTypeEnum.DDVerify.getDesc());
            txn.setInApp(InApp.YES.getId());
            txn.setAmount(amount);
            // Pay amount and left amount both start equal to the requested amount.
            txn.setPayAmount(txn.getAmount());
            txn.setLeftAmount(txn.getAmount());
            txn.setAccountCode(wallet.getAccountCode());
            txn.setProductType(null);

            // Hyphens are stripped so the account is stored as digits only, e.g.
            // "12-3456-7890123-00" becomes "123456789012300".
            txn.setBankAccount(accountNumber.replace("-", ""));
            txn.setPayerName(holderName);

            // a CNY wallet is booked in the organisation's primary currency
            String walletCcy = CurrencyType.getEnum(wallet.getCurrency().intValue()).getDescEng();
            // Any other wallet currency is used as it is.
            String primaryCcy = walletCcy;
            if (walletCcy.equals(CurrencyType.CNY.getDescEng())) {
                // The organisation is looked up again by the wallet's own organisation id to read
                // its primary currency.
                Organisation organisation = organisationModule.getOrg(wallet.getOrganisationId().intValue());
                primaryCcy = CurrencyType.getEnum(organisation.getPrimaryCurrencyId().intValue()).getDescEng();
            }

            // Order currency and pay currency are always the same here, so no conversion is
            // recorded.
            txn.setCurrency(primaryCcy);
            txn.setPayCurrency(primaryCcy);

            // The payer code serves as both payer id and user id.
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
            // No return or callback URL is set, and all fee, gross and net fields start at zero.
            txn.setHostType(Integer.valueOf(PaymentHostedType.MISARA_HOSTED.getCode()));
            txn.setGoodsDetail(null);
            txn.setMerchantFee(BigDecimal.ZERO);
            txn.setGatewayFee(BigDecimal.ZERO);
            txn.setGross(BigDecimal.ZERO);
            txn.setNet(BigDecimal.ZERO);

            // One timestamp is taken so the create and modify dates match exactly.
            String time = UTCTime.getUTCTime();
            txn.setCreateDate(time);
            txn.setModifyDate(time);

            txn.setPayAccountId(wallet.getAccountCode());
            txn.setPayOrgId(organisationPayer.getId());

            // The order is stored before the success log. If storing throws, the caller gets null
            // even though the object was filled in.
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
     * Order id from the general auto-increment sequence, built for the given environment.
     */
    private String generateOrderId(String env){
        String autoIncrementId = noSqlServiceModule.getAutoIncrementOrderID();
        return GenerateTransactionOrderId.getTransactionOrderId(null,false,autoIncrementId,env);
    }


    /**
     * Same id format as generateOrderId, but numbered from the separate DD sequence, so the two
     * kinds of order do not share one counter.
     */
    private String generateDDOrderId(String env){
        String autoIncrementId = noSqlServiceModule.getAutoDDIncrementOrderID();
        return GenerateTransactionOrderId.getTransactionOrderId(null,false,autoIncrementId,env);
    }

    /**
     * Checks two levels for the given app function. The user's own permission is checked first,
     * then the payment method's permission for the same function. Both failures return the same
     * code, so callers cannot tell which level refused. paymentMethod is compared ignoring case
     * and must not be null whenever the function is one of the four handled here.
     */
    private ResCode checkEwalletPermission(String userId, String paymentMethod, APPFuncType appFuncType) {

        // Scan uses the static-scan permission. Each method branch below repeats the user-level
        // pattern for that method.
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
     * Sends the WeChat notification for a stored order. A blank id or an id with no stored order
     * does nothing and reports nothing.
     */
    private void sendWechatNotify(String txnId) {
        if (StringUtils.isNotBlank(txnId)) {
            TransactionOrder txn = transactionOrderModule.getOrderByOrderID(txnId);
            if (txn != null) {
                // Passes the order as read from the store, not any object built in this request.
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
