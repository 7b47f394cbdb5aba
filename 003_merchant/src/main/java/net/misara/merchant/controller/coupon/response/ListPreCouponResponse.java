/*
 * Response carrying the result code plus one page of pre-coupons in a PageResult.
 */
package net.misara.merchant.controller.coupon.response;

import lombok.Data;
import net.misara.common.domain.PreCouponVO;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ListPreCouponResponse extends ResponseBody {

    private PageResult<PreCouponVO> page;
}
