/*
 * Holds a barcode payment request, which checkData accepts only when wallet_id, amount and
 * pay_code each contain non-whitespace text; merchant_reference is never checked.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@EqualsAndHashCode(callSuper = false)
@Data
public class BarcodeRequest extends RequestBody {

    private String merchant_reference;
    private String wallet_id;
    private String amount;
    private String pay_code;

    @Override
    public boolean checkData() {
        // Blank covers null, empty and whitespace-only values.
        if (StringUtils.isBlank(this.wallet_id)
                || StringUtils.isBlank(this.amount)
                || StringUtils.isBlank(this.pay_code)
        ) {
            return false;
        }
        return true;

    }
}
