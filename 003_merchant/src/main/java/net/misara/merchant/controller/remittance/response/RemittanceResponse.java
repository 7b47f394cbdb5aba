/*
 * A ResponseBody reporting a conversion, where both amounts and the rate travel as text rather
 * than as numbers.
 */
package net.misara.merchant.controller.remittance.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class RemittanceResponse extends ResponseBody {

    private String fromAmount;

    private String toAmount;

    private String rate;

    // id of the created remittance
    private String orderId;
}
