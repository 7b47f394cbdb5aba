/*
 * Response body holding one nounce string. setMD5Data ignores its input and SignKeyName returns
 * null.
 */
package net.misara.merchant.controller.invoice.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class PayInvoiceResponse extends ResponseBody {

    private String nounce;

    @Override
    public void setMD5Data(String md5) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
