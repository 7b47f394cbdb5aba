/*
 * Holds the display fields of a coupon the user can still use, such as amounts, discount rate, cap
 * and expiry flags, and checks whether a take time lies within the last day.
 */
package net.misara.merchant.controller.app.coupon.my.response;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

import lombok.Data;

import net.misara.common.util.UTCTime;

/**
 * 有效地栈券 VO
 */
@Data
public class CouponValidVO {
    private String takeId;
    private Integer id;
    private String pic;
    private String title;
    private BigDecimal preAmount;
    private Integer type;
    private BigDecimal discount;
    private BigDecimal discountRate;
    private BigDecimal maxDiscount;
    private Boolean expireSoon;
    private Boolean isNew;
    private String preferentialInfo; // 优惠信息

    public static boolean takenIn24Hours(String takenTime) {
        // A null takenTime gives an empty Option and so false; a time exactly 24 hours old also
        // gives false, because after is strict.
        Date oneDayAgo = Date.from(ZonedDateTime.now(ZoneOffset.UTC).minusDays(1).toInstant());
        return Option.of(takenTime).map(UTCTime::string2Date).map(it -> it.after(oneDayAgo)).getOrElse(false);
    }
}
