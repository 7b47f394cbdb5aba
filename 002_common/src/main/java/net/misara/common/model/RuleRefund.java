/*
 * Refund rule matched on merchant, transaction type, payment method and currency, with "*" as a
 * wildcard; getWeight scores how many of these four fields are fixed.
 */
package net.misara.common.model;

import lombok.Data;
import net.misara.common.domain.Rule;

@Data
public class RuleRefund implements Rule {

    private Long id;

    private String merchantId;

    private String tranType;

    private String payMethod;

    private String ccy;

    private String monthlyCountLimit;

    private String monthlyCountLimitMsg;

    private String monthlyAmountLimit;

    private String monthlyAmountLimitMsg;

    private String validPaymethod;

    private String validPaymethodMsg;

    private String refundCharge;

    @Override
    public int getWeight() {
        //小的0，大的为*，顺序是ccy，payMethod，tranType，merchantId
        int wei = 0;
        // Example: ccy "HKD", merchantId "M1" and the others "*" gives 8+32=40, and all four fixed
        // gives 80; a null field throws NullPointerException because equals is called on it.
        if (!ccy.equals("*")) {
            wei += 8;
        }
        if (!payMethod.equals("*")) {
            wei += 16;
        }
        if (!tranType.equals("*")) {
            wei += 24;
        }
        if (!merchantId.equals("*")) {
            wei += 32;
        }
        return wei;
    }
}
