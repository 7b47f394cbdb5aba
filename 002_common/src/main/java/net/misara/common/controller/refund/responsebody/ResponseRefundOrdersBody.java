/*
 * Refund response body carrying the resulting TransactionOrder plus the original order id, amount
 * and currency; Lombok's @Data generates accessors, while setMD5Data stores nothing and
 * SignKeyName returns null.
 */
package net.misara.common.controller.refund.responsebody;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.controller.ResponseBody;
import net.misara.common.model.TransactionOrder;

@Data
public class ResponseRefundOrdersBody extends ResponseBody implements Serializable {

    private TransactionOrder order;
    private String originalOrderId;
    private BigDecimal originalAmount;
    private String originalCurrency;

    @Override
    public void setMD5Data(String md5) {

    }

    @Override
    public String SignKeyName() {
        return null;
    }

}
