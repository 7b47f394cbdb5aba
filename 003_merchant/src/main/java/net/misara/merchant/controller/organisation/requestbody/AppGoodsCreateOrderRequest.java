/*
 * Carries a request to pay an existing order, optionally with coupons; checkData accepts it only
 * if the id, method and source pass the checks below.
 */
package net.misara.merchant.controller.organisation.requestbody;

import java.util.List;

import lombok.Data;

import net.misara.common.domain.PaymentType;
import net.misara.merchant.controller.RequestBody;
import net.misara.merchant.controller.payment.schema.AppStaticPayCoupon;

import org.apache.commons.lang.StringUtils;

@Data
public class AppGoodsCreateOrderRequest extends RequestBody {

    private String order_id;
    private String payment_method;
    private String source;
    private Boolean isUnified;
    private List<AppStaticPayCoupon> coupons;


    @Override
    public boolean checkData() {
        // isUnified and coupons are never checked.
        if (StringUtils.isBlank(this.order_id) || StringUtils.isBlank(this.payment_method) || StringUtils.isBlank(this.source)) {
            return false;
        }
        // An id of 41 characters fails; one of 40 passes.
        if (this.order_id.length() > 40) {
            return false;
        }
        // The request is rejected when PaymentType.getEnum returns null for the method text.
        if (PaymentType.getEnum(this.payment_method) == null) {
            return false;
        }
        return true;
    }
}
