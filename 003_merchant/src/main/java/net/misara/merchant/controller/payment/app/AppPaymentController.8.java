package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.MerchantType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.app.request.AppBankFileRequest;
import net.misara.merchant.controller.payment.app.response.AppBankFileResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletWithOrderResponse;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.IGateWayDataModule;
import net.misara.merchant.service.IOrganisationModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppPaymentController {

    private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

    @Autowired
    private TransactionOrderMapper transactionOrderMapper;

    @Value("${bnz.account.no}")
    private String BNZ_ACCOUNT_NO;
    @Value("${bnz.code.no}")
    private String BNZ_CODE_NO;

    @Value("${bnz.access.no}")
    private String BNZ_ACCESS_NO;


    /**
     * Checks the inner account and password before the request's own checkParams, so bad
     * credentials always give FAIL whatever the other fields hold. Only the first pending order is
     * sent, so each call yields at most one record.
     */
    public ResponseEntity<?> bankFile(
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
            // The name and head set below reach the caller only when no order is found;
            // bankFileOrder builds its own response. In that case no code is set here and the body
            // stays empty.
            response.setBody(new ArrayList<>());

            String dateDay = UTCTime.getUTCTime();
            Calendar now = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateParse = sdf.parse(dateDay);
            now.setTime(dateParse);
            // Shifts the parsed UTC time a fixed 12 hours ahead; no daylight-saving adjustment is
            // made.
            now.add(Calendar.HOUR, 12);//+12
            Date date = now.getTime();

            String dateStringParse = sdf.format(date);
            // From "yyyy-MM-dd HH:mm:ss", characters 2 to 9 are "yy-MM-dd", so removing dashes
            // gives yyMMdd; characters 11 onward give HHmmss once colons go.
            String nowDateTime = dateStringParse.substring(2, 10).replace("-", "");
            String nowDateTimeHour = dateStringParse.substring(11, dateStringParse.length()).replace(":", "");
            Random random = new Random();
            // nextInt(899999) returns 0 to 899998, so the suffix is 100000 to 999998 and always
            // six digits.
            Integer rmd = random.nextInt(899999) + 100000;

            response.setFileName(BNZ_ACCESS_NO + "DD." + nowDateTime + "." + nowDateTimeHour + "." + rmd.toString());
            response.setHead("1," + BNZ_CODE_NO + ",,," + BNZ_ACCOUNT_NO + ",6," + nowDateTime + "," + nowDateTime + ",i");

            java.util.List<TransactionOrder> transactionOrderListTransfer = transactionOrderMapper.selectUnProcessTransferBNZOrders();
            java.util.List<TransactionOrder> transactionOrders = new ArrayList<>();

            // transfer orders take precedence over static-pay orders; one order per file
            if (transactionOrderListTransfer.size() > 0) {
                transactionOrders.add(transactionOrderListTransfer.get(0));
                return bankFileOrder(transactionOrders);
            } else {
                // Static-pay orders are read only when no transfer order is pending.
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
     * Same credential, parameter and time steps as bankFile, but it reads only verify orders. An
     * empty list gives FAIL rather than an empty file.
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
     * Builds the head, body and tail lines, stamps every passed order with the file name and
     * returns them as one CRLF-joined text. Any exception, including a short account or order id,
     * gives UNKNOW.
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
                // hashSumAccount cuts characters 2 to 12 of the account, so shorter accounts are
                // logged and left out of the body, total and hash.
                if (transactionOrders.get(i).getBankAccount() != null && transactionOrders.get(i).getBankAccount().length() > 14) {

                    String bankAccount = transactionOrders.get(i).getBankAccount().replace("-", "");
                    String newHashSum = hashSumAccount(hashSum, bankAccount);
                    hashSum = Long.parseLong(newHashSum);


                    // Converts to cents. longValue drops any fraction, so 12.345 gives 1234.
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
            // The tail hash field is exactly 11 digits: longer sums keep their last 11 digits and
            // shorter ones are left-padded with zeros, so 4567 becomes "00000004567".
            if (hash.length() > 11) {
                hash = hash.substring(hash.length() - 11, hash.length());
            }
            while (hash.length() < 11) {
                hash = "0" + hash;
            }
            log.info(" total money {}", totalAmount);
            // The count is the body size, which leaves out orders skipped for a short account.
            response.setTail("3," + totalAmount.toString() + "," + response.getBody().size() + "," + hash);

            // Every order passed in is marked with this file name, including ones skipped for a
            // short account.
            java.util.List<String> transferOrderList = new ArrayList<>();
            for (int i = 0; i < transactionOrders.size(); i++) {
                transferOrderList.add(transactionOrders.get(i).getOrderId());
            }

            if (transferOrderList.size() > 0) {
                // This update runs before the text is assembled, so a later exception still leaves
                // these orders marked.
                transactionOrderMapper.updateBNZTimeByTransferOrderList(
                        transferOrderList,
                        response.getFileName());
            }

            // Data is set only when at least one record was written, yet the code is SUCCESS
            // either way.
            if (response.getBody().size() > 0) {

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
     * Adds the 11 digits at positions 2 to 12 of the account to the running sum and keeps at most
     * the last 11 digits. For "0123456789012345" the part is 23456789012. If the sum is
     * 99999999999 and the part is 2, the result is "00000000001", which the caller parses back to
     * 1. Non-digit characters make parseLong throw.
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
     * Builds one 13-field record. The order id must have at least 12 characters, and its last 12
     * fill fields 6 and 12. Field 13 is empty, so the record ends with a comma.
     */
    String TransferOrderToBNZFile(TransactionOrder order) {
        // Cents are truncated the same way as in the file total, so the record amounts add up to
        // that total.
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

    @Autowired
    private IOrganisationModule organisationModule;
    @Autowired
    private IGateWayDataModule gateWayDataModule;
    @Autowired
    private AppPaymentService appPaymentService;
    @Value("${inner.account}")
    private String account;
    @Value("${inner.password}")
    private String password;

    /**
     * Checks run in a fixed order and the first failure decides the code. Wallets must exist and
     * not be disabled, both organisations must exist, the payer must not be a company, the two
     * wallets must belong to different organisations, and both wallets must pass
     * checkPaymentMethod for the gateway found by that flag.
     */
    WalletToWalletResponse checkWallet(
            String payerWalletId,
            String payeeWalletId
    ) {
        WalletToWalletResponse response = new WalletToWalletResponse();

        OrgWallet payerWallet = organisationModule.getWalletByCode(payerWalletId);
        // A wallet counts as enabled only when its disabled value is 0.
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

        // The wallets' organisation ids are compared, not the wallet codes, so two wallets of one
        // organisation are rejected.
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

        // When both wallets are CNY, the two organisations' primary currencies must match.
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
            // When neither wallet is CNY, the two wallet currencies must be the same.
            if (payeeWallet.getCurrency().equals(payerWallet.getCurrency())) {
                response.setCode(ResCode.SUCCESS);
                return response;
            }
        }


        // Every currency combination that does not match gives UNKNOW.
        response.setCode(ResCode.UNKNOW);
        return response;
    }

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
        // Exceptions from checkWallet or the service are not caught here and reach the caller.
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
            WalletToWalletResponse checkRes = checkWallet(payerWalletId, payeeWalletId);
            // A code of 0 is taken as a pass.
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
     * No wallet check is run before the service call. Payee arguments are passed ahead of payer
     * arguments, and couponCode is not forwarded.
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
     * No wallet check is run. Any exception from the service becomes UNKNOW in an order response.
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

}
