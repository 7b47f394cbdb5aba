package net.misara.merchant.controller.remittance.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class RemittanceQueryRequest extends RequestBody {

    // currency of the amount, "CNY" or the other side
    private String currency;

    // decimal text
    private String amount;
}
