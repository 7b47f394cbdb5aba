/*
 * Response that carries one transaction order and a list of related orders whose element type is
 * left open.
 */
package net.misara.merchant.controller.transaction.responsebody;

import java.util.List;

import lombok.Data;
import net.misara.merchant.common.domain.TransactionOrderVOForDetail;
import net.misara.merchant.controller.ResponseBody;

@Data
public class TransDetailResponseBody extends ResponseBody {

    private TransactionOrderVOForDetail order;
    private List<?> relatedOrders;

    /**
     * Overridden as a no-op, so the passed hash is ignored.
     */
    @Override
    public void setMD5Data(String md5Hash) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }

}
