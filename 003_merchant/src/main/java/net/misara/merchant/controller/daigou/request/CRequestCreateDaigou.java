/*
 * Request body for creating a daigou order, holding an amount, express parcels with pictures, a
 * reference and a payer.
 */
package net.misara.merchant.controller.daigou.request;

import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestCreateDaigou extends RequestBody {

    private String cny_amount;

    private List<ExpressOrder> express;

    private String reference;

    private String payer;

    @Override
    public boolean checkData() {
        // Rejects the request only when both amount and express are null; either one alone, even
        // an empty list, passes.
        if (cny_amount == null && express == null) {
            return false;
        }
        return true;
    }

    @Data
    public static class ExpressOrder {
        private String number;
        private List<String> pictures;
    }
}
