/*
 * Holds the display fields of one coupon as a Lombok @Data bean, which generates getters, setters,
 * equals, hashCode and toString; it has no logic of its own.
 */
package net.misara.merchant.controller.app.coupon.common.response;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CouponVO {
    private Integer id;

    private String pic;

    private String title;

    private Integer type;

    private BigDecimal preAmount;

    private BigDecimal discount;

    private BigDecimal discountRate;

    private BigDecimal maxDiscount;

    private Boolean expireSoon;

    private Boolean isTaken;

    private Integer sortNumber;

    private String preferentialInfo;

}
