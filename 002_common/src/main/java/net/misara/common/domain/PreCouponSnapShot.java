package net.misara.common.domain;

import java.math.BigDecimal;

import lombok.Data;

/**
 * The pre-coupon as it was when bought, kept as JSON on the goods order. Times are UTC
 * "yyyy-MM-dd HH:mm:ss" text; timeZone is the zone the coupon is shown in.
 */
@Data
public class PreCouponSnapShot {
    private String title;
    private String conditions;
    private String description;
    private String pic;
    private BigDecimal price;
    private BigDecimal cost;
    private String currency;
    private String startTime;
    private String endTime;
    private String timeZone;
}
