/*
 * Carries an app transfer to a payee wallet, with payer method, amount, password and func/takeId
 * fields. checkParams reports the first blank required field as a ResCode.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import lombok.ToString;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@ToString
@Data
public class AppTransferRequest extends RequestBody {
    private String nonce;
    
    private String bankID;

    private String paymentMethod;

    private String payeeWalletId;

    private String payeePhoneNumber;

    private String amount;

    private String reference;

    private String paymentPassword;

    private String func;

    private String takeId;

    /**
     * If payment method, payee wallet and amount are all blank, the payer-method code is returned.
     * Every other field may be blank and still pass.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(paymentMethod)) {
            return ResCode.APP_PAYMENT_NEED_PAYER_WALLET_OR_BANKACCOUNT;
        }
        if (StringUtils.isBlank(payeeWalletId)) {
            return ResCode.APP_PAYMENT_NEED_PAYEE_WALLET;
        }
        if (StringUtils.isBlank(amount)) {
            return ResCode.APP_PAYMENT_AMOUNT_INVALID;
        }
        return ResCode.SUCCESS;
    }
}
