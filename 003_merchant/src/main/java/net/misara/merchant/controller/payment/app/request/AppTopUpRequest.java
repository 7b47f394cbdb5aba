/*
 * Top-up request from the app, carrying the payment method, the amount as text and the source.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class AppTopUpRequest extends RequestBody {

    private String paymentMethod;

    private String amount;

    private String source;

    /**
     * Checks run in order and return the first failure; the amount is only tested for blankness,
     * and its format is not checked here.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(paymentMethod)) {
            return ResCode.APP_PAYMENT_NEED_PAYER_WALLET_OR_BANKACCOUNT;
        }
        if (StringUtils.isBlank(amount)) {
            return ResCode.APP_PAYMENT_AMOUNT_INVALID;
        }
        return ResCode.SUCCESS;
    }
}
