/*
 * Request for paying a goods order from the app, optionally with coupons; unlike the other
 * requests here it does not extend RequestBody.
 */
package net.misara.merchant.controller.payment.app.request;

import java.util.List;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;

import org.apache.commons.lang.StringUtils;

@Data
public class AppGoodsTransferRequest {
    /**
     * 随机码
     */
    private String nonce;

    /**
     * 订单号，必填
     */
    private String orderId;

    private String reference;

    private String paymentPassword;

    private String paymentMethod;

    /**
     * 银行ID
     */
    private String bankID;

    private String func;

    private Boolean isUnified;

    private List<AppStaticPayCoupon> coupons;


    /**
     * Only orderId is required, and blank or whitespace-only values yield
     * APP_PAYMENT_NEED_ORDER_ID; every other field, including coupons and isUnified, may be null.
     */
    public ResCode checkParams() {
        if (StringUtils.isBlank(orderId)) {
            return ResCode.APP_PAYMENT_NEED_ORDER_ID;
        }

        return ResCode.SUCCESS;
    }
}
