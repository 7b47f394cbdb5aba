/*
 * Response body that wraps one invoice view object. setMD5Data discards its input and SignKeyName
 * returns null.
 */
package net.misara.merchant.controller.invoice.response;

import lombok.Data;
import net.misara.common.domain.InvoiceVO;
import net.misara.merchant.controller.ResponseBody;

@Data
public class GetInvoiceResponse extends ResponseBody {

    private InvoiceVO invoice;

    @Override
    public void setMD5Data(String md5) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
