/*
 * Returns pre-coupons as a plain list of their short forms, without paging.
 */
package net.misara.merchant.controller.goods.response;

import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class PreCouponListResponse extends ResponseBody {

    private List<SimplePreCouponVO> list;
}
