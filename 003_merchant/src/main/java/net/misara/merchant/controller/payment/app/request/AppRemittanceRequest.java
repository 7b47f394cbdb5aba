/*
 * Request for an app remittance to a receiver identified by integer ID; checkParams validates
 * required fields and toString gives a short summary.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class AppRemittanceRequest extends RequestBody {
    private String nonce;

    private String orderId;

    private String reference;

    private String paymentPassword;

    private String paymentMethod;

    /**
     * 收款人ID
     */
    private Integer receiverId;

    /**
     * orderId is checked before receiverId, so a request missing both reports
     * APP_PAYMENT_NEED_ORDER_ID.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(orderId)) {
            return ResCode.APP_PAYMENT_NEED_ORDER_ID;
        } else if (receiverId == null) {
            return ResCode.APP_PAYMENT_NEED_RECEIVER;
        }

        return ResCode.SUCCESS;
    }

    /**
     * Replaces the Lombok-generated toString so that nonce and paymentPassword are left out of the
     * text.
     */
    @Override
    public String toString() {
        return "[orderId=" + orderId + ", reference=" + reference + ", paymentMethod=" + paymentMethod + ", receiverId="
                + receiverId + "]";
    }
}
