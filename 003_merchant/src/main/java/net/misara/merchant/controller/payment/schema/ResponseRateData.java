/*
 * Carries six currency rates as strings in a response body; the MD5 setter discards its argument
 * and the sign key name is null.
 */
package net.misara.merchant.controller.payment.schema;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ResponseRateData extends ResponseBody {

    private String NZD;
    private String AUD;
    private String USD;
    private String SGD;
    private String GBP;
    private String EUR;

    @Override
    public void setMD5Data(String md5Data) {

    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
