/*
 * Short form of a pre-coupon, used as the element type of the list in PreCouponListResponse.
 */
package net.misara.merchant.controller.goods.response;

import lombok.Data;

@Data
public class SimplePreCouponVO {

    // virtual goods id
    private Integer id;

    private String title;

    private String pic;

    private String preferentialInfo;
}
