/*
 * Turns a BNZ status callback, delivered as a DDResponse, into updates on the payment and its
 * order. getResponsePayData branches on the status string, ignoring case. For paid, fail and
 * pending it calls AppPaymentService.payByBNZResult with the matching TransactionStatus, and a
 * paid verification order also gets a refund. valid_account raises a bank-account-bound event and
 * sets the order's verify status to pending, and in_valid_account updates the bank account's
 * verify status. Any exception is logged and becomes a null result; otherwise an empty
 * BNZResponsePayData is returned.
 */
package net.misara.merchant.controller.payment.notify.impl.bnz;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import net.misara.common.controller.event.UserVerifyBankAccount;
import net.misara.common.domain.MisaraEventType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.domain.VerifyStatus;
import net.misara.common.model.BankAccount;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.FinancialUtils;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.notify.impl.polipay.PoliNotify;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.model.DDResponse;
import net.misara.merchant.repository.CurrencyMapper;
import net.misara.merchant.repository.DDPaymentOrderMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.IBankAccountModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IWithdrawMoneyOrderModule;
import net.misara.merchant.service.impl.EventRegisterModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class BNZNotify implements INotify {

    @Autowired
    CurrencyMapper currencyMapper;
    @Autowired
    private DDPaymentOrderMapper ddPaymentOrderMapper;
    @Autowired
    IBankAccountModule bankAccountModule;
    @Autowired
    IWithdrawMoneyOrderModule withdrawMoneyOrderModule;
    @Autowired
    ITransactionOrderModule transactionOrderModule;
    @Autowired
    AppPaymentService appPaymentService;

    @Autowired
    TransactionOrderMapper transactionOrderMapper;
    @Autowired
    EventRegisterModule eventRegisterModule;

    @Value("${poli.merchant.query}")
    public String Poli_Merchant_Query;

    @Value("${poli.merchant.code}")
    public String Poli_Merchant_Code;

    @Value("${poli.merchant.auth}")
    public String Poli_Merchant_Auth;

    @Value("${system.env}")
    private String SYSTEM_ENV;
    private static final Logger logger = LoggerFactory.getLogger(BNZNotify.class);

    @Override
    public IResponsePayData getResponsePayData(Object response, Map<String, Object> ext) {
        try {
            // The cast assumes a DDResponse; any other type throws ClassCastException, which the
            // catch below turns into a null result.
            DDResponse token = (DDResponse) response;
            logger.info("processing dd response: " + token.toString());

            // A null status throws here and ends in the catch; a status matching no branch changes
            // nothing and still returns an empty result.
            if (token.getStatus().equalsIgnoreCase("paid")) {

                // The success is recorded first; the order lookup and refund below run only after
                // this call returns.
                appPaymentService.payByBNZResult(token, TransactionStatus.success);

                TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(token.getCustomerOrderId());

                // a paid verification order is refunded once the account is confirmed
                if (transactionOrder != null && transactionOrder.getType().equals(TransactionTypeEnum.DDVerify.getDesc())) {
                    // Only the first bank account matching the order's account number and
                    // organisation is used; when there is none, Option.of(null) falls back to a
                    // new empty BankAccount, so refundAfterVerify never receives null.
                    Iterator<?> bankAccounts = this.bankAccountModule.getBankAccountByAccountAndOrgId(
                            transactionOrder.getBankAccount(), transactionOrder.getOrganisationId()).iterator();
                    BankAccount bankAccount = bankAccounts.hasNext() ? (BankAccount) bankAccounts.next() : null;

                    this.withdrawMoneyOrderModule.refundAfterVerify(transactionOrder, Option.of(bankAccount).getOrElse(new BankAccount()));
                }
            } else if (token.getStatus().equalsIgnoreCase("fail")) {
                appPaymentService.payByBNZResult(token, TransactionStatus.fail);
            } else if (token.getStatus().equalsIgnoreCase("pending")) {
                appPaymentService.payByBNZResult(token, TransactionStatus.pending);
            } else if (token.getStatus().equalsIgnoreCase("valid_account")) {
                // Only an order whose payment method equals the DD flag gets the event and the
                // pending update; the valid result is recorded for the payment either way.
                TransactionOrder transactionOrder = this.transactionOrderModule.getOrderByOrderID(token.getCustomerOrderId());
                if ((transactionOrder != null) && transactionOrder.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                    UserVerifyBankAccount userVerifyBankAccount = new UserVerifyBankAccount();
                    // The order's bnzTime value fills the event's file name field.
                    userVerifyBankAccount.setFileName(transactionOrder.getBnzTime());
                    userVerifyBankAccount.setUserID(transactionOrder.getUserId());
                    userVerifyBankAccount.setUserName(transactionOrder.getPayerName());
                    userVerifyBankAccount.setOrderID(transactionOrder.getOrderId());
                    // The account number is sent with dashes stripped, so 12-34-56 becomes 123456,
                    // and a masked copy is built from the original dashed value.
                    userVerifyBankAccount.setAccountNumber(transactionOrder.getBankAccount().replace("-", ""));
                    userVerifyBankAccount
                    .setHiddenAccountNumber(FinancialUtils.maskBankAccountNumber(transactionOrder.getBankAccount()));
                    userVerifyBankAccount.setAccountName(transactionOrder.getPayerName());
                    // The event payload is the Gson JSON of the object built above, and it is
                    // raised before the order is set to pending.
                    this.eventRegisterModule.DoEvent(MisaraEventType.USER_BIND_BANK_ACCOUNT_SUCCESS, new Gson().toJson(userVerifyBankAccount));
                    this.transactionOrderModule.updateOrder(transactionOrder.getOrderId(), VerifyStatus.pending, UTCTime.getUTCTime());
                }

                appPaymentService.payByBNZResult(token, TransactionStatus.valid);

            } else if (token.getStatus().equalsIgnoreCase("in_valid_account")) {
                TransactionOrder transactionOrder = this.transactionOrderModule.getOrderByOrderID(token.getCustomerOrderId());
                if ((transactionOrder != null) && transactionOrder.getPaymentMethod().equalsIgnoreCase(PaymentType.DD.getFlag())) {
                    // The account is found through the order ID and given verify status 2; the
                    // payment is recorded as failed afterwards, whatever the payment method.
                    this.bankAccountModule.updateBankAccountVerifyStatusByOrder(
                            transactionOrder.getOrderId(), 2);
                }

                appPaymentService.payByBNZResult(token, TransactionStatus.fail);
            }

            logger.info("finished");

            return new BNZResponsePayData();
        } catch (Exception ex) {
            // Only the stack trace and message are logged, and the method returns null instead of
            // rethrowing; any updates made before the failure stay in place.
            logger.error(Arrays.toString(ex.getStackTrace()));
            logger.error(ex.getMessage());
            return null;
        }
    }

    @Override
    public IResponseBackData getResponseBackData() {
        // Creates a new instance on each call; all of its reply methods return null.
        BNZResponseBackData responseBackData = new BNZResponseBackData();
        return responseBackData;
    }

    /**
     * No merchant-forward data or synchronous-return parser is provided for BNZ here; this method
     * and the next both return null.
     */
    @Override
    public IResponseToMerchantData getResponseToMerchantData() {
        return null;
    }

    @Override
    public ISyncResponsPayData getSyncResponsePayData(Object response) {
        return null;
    }

    /**
     * A standalone entry point that builds PoliNotify with new instead of getting it from Spring,
     * and passes it a fixed form-encoded token string.
     */
    public static void main(String[] args) {
        PoliNotify poliNotify = new PoliNotify();
        poliNotify.getResponsePayData("Token=raiLkIjU2ut8A5aG1oHY2ebKauQ%2bn%2bQ7", null);
        System.out.println("1");
    }
}
