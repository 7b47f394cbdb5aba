package net.misara.common.controller.refund.requestbody;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class RequestRefundBody extends RequestBody {
    private String orderId;
    private BigDecimal refundAmount;
    private String reference;

    /**
     * Needs the order id and a refund amount above zero; reference is optional.
     */
    @Override
    public boolean checkData() {
        if (StringUtils.isBlank(orderId)
                || refundAmount == null
                || refundAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return true;
    }
}
