package net.misara.merchant.controller.payment.schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.common.domain.TransactionStatus;
import net.misara.merchant.controller.ResponseBody;

/**
 * Order status answered by /queryorder. countMD5 signs the fields declared here (all but sign)
 * with MD5Sign, which reads them by reflection from another class, so they stay public.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class QueryOrderResponse extends ResponseBody {

    public String orderId;
    public Integer payType;
    public TransactionStatus status;
    public String currency;
    public String amount;
    public String sign;

    @Override
    public void setMD5Data(String md5) {
        this.sign = md5;
    }

    @Override
    public String SignKeyName() {
        return "sign";
    }
}
