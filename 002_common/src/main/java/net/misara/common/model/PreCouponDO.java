/*
 * Serializable Lombok data class for a pre coupon offer: its business and item, display texts,
 * validity, usage limits, discount and fee terms, sort number and status.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_pre_coupon. Dates are UTC "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class PreCouponDO implements Serializable {
    /**
     * A String key, unlike the Integer ids of AppCouponDO and CouponCategory.
     */
    private String id;
    private String name;
    private String category;
    private Integer itemId;
    private String title;
    private String description;
    private String condition;
    private Integer businessId;
    private String image;
    private String logo;
    private Integer type;
    private String giftDesc;
    private String validFrom;
    private String validTo;
    private Integer validDays;
    private String timeZone;
    private Integer number;
    private Integer currency;
    private String availableCouponOnce;
    private String acceptedMerchants;
    private String timeRange;
    private String limitOnTimeRange;
    /**
     * These seven amounts share names and BigDecimal types with CouponDO, so the values can be
     * copied field by field.
     */
    private BigDecimal preAmount;
    private Integer repeatCount;
    private BigDecimal discount;
    private BigDecimal discountRate;
    private BigDecimal maxDiscount;
    private BigDecimal fixedFee;
    private BigDecimal feeRate;
    private BigDecimal maxFee;
    private Integer sortNumber;
    private Integer status;
    private String preferentialInfo;
    private String preCouponTips;
    private BigDecimal originPrice;
}
