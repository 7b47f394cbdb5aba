package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class AppInvoiceCreateOrderRequest extends RequestBody {

    private String invoice_id;

    private String payment_method;

    private String source;

    @Override
    public boolean checkData() {
        // All three fields are required; the payment method is not matched against the gateways
        // here.
        if (StringUtils.isBlank(invoice_id)
                || StringUtils.isBlank(payment_method)
                || StringUtils.isBlank(source)) {
            return false;
        }
        return true;
    }
}
