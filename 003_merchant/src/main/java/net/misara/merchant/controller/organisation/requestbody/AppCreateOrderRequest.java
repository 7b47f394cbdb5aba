/*
 * Carries an app order-creation request; Lombok supplies accessors, and checkData reports whether
 * the required fields hold text.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class AppCreateOrderRequest extends RequestBody {

    private String amount;

    private String pay_currency;

    private String payment_method;

    private String wallet_id;

    private String reference;

    private String source;

    private String take_id;


    @Override
    public boolean checkData() {
        // Whitespace-only values count as blank; reference and take_id stay optional, and amount
        // is never parsed as a number.
        if (StringUtils.isBlank(amount)
                || StringUtils.isBlank(pay_currency)
                || StringUtils.isBlank(payment_method)
                || StringUtils.isBlank(wallet_id)
                || StringUtils.isBlank(source)) {
            return false;
        }
        return true;
    }
}
