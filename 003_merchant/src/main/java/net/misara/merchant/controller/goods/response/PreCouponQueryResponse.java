/*
 * Returns one page of bought pre-coupons, each as a nested PreCoupon holding the details kept in
 * the order snapshot.
 */
package net.misara.merchant.controller.goods.response;

import lombok.Data;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.ResponseBody;

@Data
public class PreCouponQueryResponse extends ResponseBody {

    private PageResult<PreCoupon> page;

    /**
     * A bought pre-coupon, as recorded in the order's snapshot.
     */
    @Data
    public static class PreCoupon {

        private String title;

        private String pic;

        private String code;

        /**
         * The start and end of validity are kept as strings, not as parsed dates.
         */
        private String startTime;

        private String endTime;

        private String transactionId;

        private boolean used;
    }
}
