/*
 * Request body for an app direct-debit payment from a payer's wallet and bank account; Lombok
 * @Data generates the accessors and checkParams validates required fields.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class AppDDPayRequest extends RequestBody {

    /**
     * 付款人钱包ID
     */
    private String payerWalletId;

    private String payerBankAccount;

    private String payeeWalletId;

    private String amount;

    private String reference;

    private String paymentPassword;

    /**
     * Checks payer wallet, payer bank account, then amount, returning the first blank one's code;
     * amount is only checked for blankness, and payee, reference and password are not checked.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(payerWalletId)) {
            return ResCode.APP_PAYMENT_NEED_PAYER_WALLET;
        } else if (StringUtils.isBlank(payerBankAccount)) {
            return ResCode.APP_PAYMENT_NEED_PAYER_BANKACCOUNT;
        } else if (StringUtils.isBlank(amount)) {
            return ResCode.APP_PAYMENT_AMOUNT_INVALID;
        }
        return ResCode.SUCCESS;
    }
}
