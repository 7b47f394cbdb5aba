package net.misara.merchant.controller.payment.app;

import com.google.gson.Gson;
import io.vavr.control.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.misara.common.controller.event.UserVerifyBankAccount;
import net.misara.common.domain.APPFuncType;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.FinancialUtils;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.app.request.AppDDVerifyConfirmRequest;
import net.misara.merchant.controller.payment.app.request.AppDDVerifyRequest;
import net.misara.merchant.controller.payment.app.response.AppDDVerifyResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletResponse;
import net.misara.merchant.controller.payment.app.response.WalletToWalletWithOrderResponse;
import net.misara.merchant.controller.payment.pay.impl.bnz.RequestBNZBody;
import net.misara.merchant.controller.payment.pay.impl.bnz.RequestBNZFileBody;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;
import net.misara.merchant.model.DDRequest;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.CFGTokenService;
import net.misara.merchant.service.IOrganisationModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.impl.EventRegisterModule;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.xml.sax.SAXException;

/**
 * App for wallet to wallet payment.
 */
@RestController
public class AppPaymentController {
    private static final Logger log = LoggerFactory.getLogger(AppPaymentController.class);

    @Autowired
    private IOrganisationModule organisationModule;

    @Autowired
    private AppPaymentService appPaymentService;

    @Autowired
    private TransactionOrderMapper transactionOrderMapper;

    @Autowired
    private EventRegisterModule eventRegisterModule;

    @Autowired
    private ITransactionOrderModule transactionOrderModule;

    @Autowired
    private CFGTokenService cfgTokenService;

    @Value("${inner.account}")
    private String account;

    @Value("${inner.password}")
    private String password;

    @Value("${cfg.callback_url}")
    private String CFG_CALLBACK_URL;

    private WalletToWalletWithOrderResponse payByDirectDebitForStatic(String payerId, String payerWalletId,
                                                                      String payeeId, String payeeWalletId, BigDecimal amount, BigDecimal shippingFee,
                                                                      java.util.List<AppStaticPayCoupon> coupons, boolean allowMerchantCoupons, String callbackUrl,
                                                                      String reference, APPFuncType funcType, String bankID, String nonce) {
        Gson gson = new Gson();
        log.info("PayByDirectDebitForStatic: payerId = " + payerId + ", payerWalletId = " + payerWalletId
                + ", payeeId = " + payeeId + ", payeeWalletId = " + payeeWalletId + ", amount = " + amount
                + ", coupons = " + gson.toJson(coupons)
                + ", callbackUrl = " + callbackUrl + ", reference = " + reference + ", app func type = " + funcType.getFlag() + ", bank id = " + bankID + ", nonce = " + nonce);
        WalletToWalletResponse checkResult = new WalletToWalletResponse();
        OrgWallet payerWallet = organisationModule.getOrgWallet(payerWalletId, payerId);
        if (payerWallet == null || payerWallet.getDisabled() != 0) {
            WalletToWalletWithOrderResponse response = new WalletToWalletWithOrderResponse();
            response.setCode(ResCode.APP_PAYMENT_PAYER_WALLET_INVALID);
            return response;
        }
        if (checkResult.code != ResCode.SUCCESS.getCode()) {
            WalletToWalletWithOrderResponse response = new WalletToWalletWithOrderResponse();
            response.setCode(checkResult.code);
        }
        return appPaymentService.payByDirectDebitForStatic(payerId, payerWalletId, payeeId, payeeWalletId, amount, shippingFee, coupons, allowMerchantCoupons, bankID, callbackUrl, reference,funcType,nonce);

    }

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
        AppDDVerifyResponse response = new AppDDVerifyResponse();
        if (request.getAccount().equals(account) && request.getPassword().equals(password)) {
            int max = 9;
            int min = 1;
            SecureRandom random = new SecureRandom();

            // generate 0.xx one to nine number
            int s1 = random.nextInt(max) % (max - min + 1) + min;
            int s2 = random.nextInt(max) % (max - min + 1) + min;
            String sb = "0." + s1 + s2;
            BigDecimal decimal = new BigDecimal(sb);
            TransactionOrder transactionOrder = createBNZVerifyTransaction(request.getUserId(), decimal, request.getAccountNumber(), request.getHolderName());
            if (transactionOrder != null) {
                response.setMoney(decimal);
                response.setOrderID(transactionOrder.getOrderId());
                response.setCode(ResCode.SUCCESS);
                log.info(response.toString());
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
                ddRequest.setGatewayOrderId(
                        Option.of(transactionOrder.getOrderId()).map(it -> organisationModule.getOrg(it)).flatMap(Option::of).map(Organisation::getRegisteredCompanyName).getOrNull());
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
            File fileResult = new File(pathResult);
            InputStreamReader readerResult = null;
            try {
                readerResult = new InputStreamReader(new FileInputStream(fileResult));
                BufferedReader brResult = new BufferedReader(readerResult);
                String resultBody = "";
                String read = null;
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
                        userVerifyBankAccount.setAccountNumber(order.getBankAccount().replace("-",""));
                        userVerifyBankAccount.setHiddenAccountNumber(FinancialUtils.maskBankAccountNumber(order.getBankAccount()));
                        userVerifyBankAccount.setFileName(params.getName());
                        eventRegisterModule.DoEvent(MisaraEventType.USER_BIND_BANK_ACCOUNT_SUCCESS, new Gson().toJson(userVerifyBankAccount));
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
}
