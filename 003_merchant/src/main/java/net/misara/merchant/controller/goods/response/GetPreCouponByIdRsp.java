/*
 * Response describing one pre-coupon on top of the inherited result code: the virtual goods item's
 * display text, images, discount terms, validity dates, price and the store that accepts it.
 */
package net.misara.merchant.controller.goods.response;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.app.coupon.common.response.StoreVO;

@Data
public class GetPreCouponByIdRsp extends ResponseBody {

    // virtual goods id
    private Integer id;

    // null when the caller is not known
    private Boolean liked;

    private Integer likes;

    private Integer promoItemId;

    private String tips;

    private String pic;

    private String logo;

    private String title;

    private Integer type;

    private BigDecimal discount;

    private BigDecimal discountRate;

    private BigDecimal maxDiscount;

    private Boolean expireSoon;

    // dates only, yyyy-MM-dd
    private String startTime;

    /**
     * Same date-only yyyy-MM-dd form as startTime.
     */
    private String endTime;

    private String condition;

    private String info;

    private String walletId;

    private String preferentialInfo;

    private BigDecimal price;

    private String currency;

    /**
     * Store details, pictures and opening hours.
     */
    private StoreVO store;
}
