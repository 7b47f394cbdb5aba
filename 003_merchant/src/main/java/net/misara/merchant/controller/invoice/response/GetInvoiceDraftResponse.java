/*
 * Response body that carries one invoice draft. setMD5Data ignores its argument and SignKeyName
 * returns null.
 */
package net.misara.merchant.controller.invoice.response;

import lombok.Data;
import net.misara.common.domain.InvoiceDraftVO;
import net.misara.merchant.controller.ResponseBody;

@Data
public class GetInvoiceDraftResponse extends ResponseBody {

    private InvoiceDraftVO draft;

    @Override
    public void setMD5Data(String md5) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
