/*
 * Carries a wallet-to-wallet payment naming payer and payee ids and wallets. checkParams returns
 * the first missing required field as a ResCode.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import lombok.ToString;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@ToString
@Data
public class AppWalletPayRequest extends RequestBody {
    private String payerId;
    private String payerWalletId;
    private String payeeId;
    private String payeeWalletId;
    private String amount;
    private String reference;

    /**
     * Checks payer wallet, payee id, payee wallet, then amount, and returns on the first blank
     * one. payerId and reference are never checked, so a request without them still gets SUCCESS.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(payerWalletId)) {
            return ResCode.APP_PAYMENT_NEED_PAYER_WALLET;
        }
        if (StringUtils.isBlank(payeeId)) {
            return ResCode.APP_PAYMENT_NEED_PAYEE_ID;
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
