/*
 * Computes payable amounts, discounts and service fees with BigDecimal for three coupon types,
 * plus fees for pre-coupons and tickets, and tests whether a time matches a Quartz cron
 * expression. Computed money results are rounded HALF_UP to two decimals. Early returns give back
 * the input amount at its own scale. Every fee overload delegates to getServiceFee, and
 * calcPayAmountForAppCoupon subtracts the result of calcDiscountForAppCoupon.
 */
package net.misara.common.util;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import net.misara.common.domain.CouponTypeEnum;
import net.misara.common.model.AppCouponDO;
import net.misara.common.model.CouponDO;
import net.misara.common.model.CouponValidDO;
import net.misara.common.model.PreCouponDO;
import net.misara.common.model.TicketDO;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CouponHelper {

    private static final Logger logger = LoggerFactory.getLogger(CouponHelper.class);

    /**
     * Price after a CouponValidDO coupon; below preAmount the amount is returned unchanged. A fixed discount takes precedence over the rate, and the
     * rate's saving is replaced by maxDiscount once it reaches it. E.g. amount 100 with rate 0.1
     * gives off 10, so maxDiscount 5 gives 95 and maxDiscount 20 gives 90.
     */
    public static BigDecimal calcPayAmount(BigDecimal amount, CouponValidDO couponValidDO){
        // starting when used
        if(couponValidDO.getPreAmount().compareTo(amount) > 0){
            // A null preAmount throws NullPointerException on the compare, and this early return
            // is not rescaled.
            return amount;
        }
        BigDecimal payAmount = null;
        BigDecimal discount = couponValidDO.getDiscount();
        BigDecimal discountRate = couponValidDO.getDiscountRate();
        BigDecimal maxDiscount = couponValidDO.getMaxDiscount();

        if(discount != null){
            // No floor is applied on this path, so a discount of 120 on 100 returns -20.00.
            payAmount = amount.subtract(discount);
        }else{
            if(discountRate != null){
                BigDecimal off = amount.multiply(discountRate);
                if(maxDiscount != null && off.compareTo(maxDiscount) >= 0){
                    payAmount = amount.subtract(maxDiscount);
                }else{
                    // amount × (1 − rate), e.g. 100 with rate 0.1 gives 90.00.
                    payAmount = amount.multiply(new BigDecimal(1).subtract(discountRate));
                }
            }else{
                payAmount = amount;
            }
        }

        return payAmount.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Amount minus the app coupon discount; the amount stays unchanged when the coupon does not apply.
     */
    public static BigDecimal calcPayAmountForAppCoupon(BigDecimal amount, AppCouponDO coupon){
        // Applies only when min ≤ amount < max, with the lower bound inclusive and the upper
        // exclusive; max 100 with amount 100 returns 100 unchanged.
        if(coupon.getMinOriginalAmount() != null && coupon.getMinOriginalAmount().compareTo(amount) > 0){
            return amount;
        }
        if(coupon.getMaxOriginalAmount() != null && coupon.getMaxOriginalAmount().compareTo(amount) <= 0){
            return amount;
        }

        BigDecimal discount = calcDiscountForAppCoupon(amount, coupon);
        // A zero discount leaves the amount unchanged, but it is still rescaled to two decimals.
        if(discount.compareTo(BigDecimal.ZERO) > 0){
            amount = amount.subtract(discount);
        }

        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal calcDiscountForAppCoupon(BigDecimal amount, AppCouponDO coupon){
        // The same bounds checks as calcPayAmountForAppCoupon, so this method also works when
        // called directly.
        if(coupon.getMinOriginalAmount() != null && coupon.getMinOriginalAmount().compareTo(amount) > 0){
            return BigDecimal.ZERO;
        }
        if(coupon.getMaxOriginalAmount() != null && coupon.getMaxOriginalAmount().compareTo(amount) <= 0){
            return BigDecimal.ZERO;
        }

        // A null amount or rate counts as zero, so a coupon missing the field for its type
        // discounts nothing.
        BigDecimal discountAmount = Option.of(coupon.getDiscountAmount()).getOrElse(BigDecimal.ZERO);
        BigDecimal discountRate = Option.of(coupon.getDiscountRate()).getOrElse(BigDecimal.ZERO);
        BigDecimal maxDiscount = coupon.getDiscountMaxAmount();

        BigDecimal discount = BigDecimal.ZERO;

        // dollar off
        if(CouponTypeEnum.DISCOUNT.getCode() == coupon.getType().intValue()){
            discount = discountAmount;
        }

        // Percentage off
        if(CouponTypeEnum.PERCENT_OFF.getCode() == coupon.getType().intValue()){
            discount = amount.multiply(discountRate);
        }

        // check max discount
        if(maxDiscount != null && maxDiscount.compareTo(BigDecimal.ZERO) > 0){
            if(discount.compareTo(maxDiscount) > 0){
                discount = maxDiscount;
            }
        }

        // A discount that reaches or exceeds the whole amount is dropped rather than capped: 20
        // off 15 gives 0. Amount 200 at rate 0.15 gives 30, capped by max 25 to 25.00.
        if(discount.compareTo(amount) >= 0){
            discount = BigDecimal.ZERO;
        }

        return discount.setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal calcPayAmount(BigDecimal amount, CouponDO couponDO){
        // starting when used
        if(couponDO.getPreAmount().compareTo(amount) > 0){
            return amount;
        }
        BigDecimal discount = Option.of(couponDO.getDiscount()).getOrElse(BigDecimal.ZERO);
        BigDecimal discountRate = Option.of(couponDO.getDiscountRate()).getOrElse(BigDecimal.ZERO);
        BigDecimal maxDiscount = couponDO.getMaxDiscount();

        BigDecimal payAmount = null;
        // The Integer type codes are compared with equals: 1 is a fixed amount off, 2 a
        // percentage, and anything else pays the full amount; a null type throws
        // NullPointerException.
        if(couponDO.getType().equals(1)){
            // dollar off
            payAmount = amount.subtract(discount);
        }else if(couponDO.getType().equals(2)){
            // Percentage off
            BigDecimal off = amount.multiply(discountRate);
            // Amount 100 at rate 0.3 gives off 30, which reaches max 20, so 80.00 is paid.
            if(maxDiscount != null && off.compareTo(maxDiscount) >= 0){
                payAmount = amount.subtract(maxDiscount);
            }else{
                payAmount = amount.multiply(new BigDecimal(1).subtract(discountRate));
            }
        }else{
            // no such condition
            payAmount = amount;
        }

        // Results below zero or above the amount fall back to the full amount, so a fixed discount
        // of 120 on 100 pays 100, not -20.
        if(payAmount.compareTo(BigDecimal.ZERO) < 0 || payAmount.compareTo(amount) > 0){
            payAmount = amount;
        }

        return payAmount.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Ignores type and preAmount: a fixed discount wins over the rate, and with neither set the
     * result is 0.00.
     */
    public static BigDecimal calcDiscount(BigDecimal amount, CouponDO couponDO){
        BigDecimal result = null;
        BigDecimal discount = couponDO.getDiscount();
        BigDecimal discountRate = couponDO.getDiscountRate();
        BigDecimal maxDiscount = couponDO.getMaxDiscount();

        if(discount != null){
            result = discount;
        }else{
            if(discountRate != null){
                BigDecimal off = amount.multiply(discountRate);
                // Amount 100 at rate 0.3 gives 30, which is capped by max 20 to 20.00.
                if(maxDiscount != null && off.compareTo(maxDiscount) >= 0){
                    result = maxDiscount;
                }else{
                    result = off;
                }
            }else{
                result = BigDecimal.ZERO;
            }
        }

        return result.setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal calcServiceFee(BigDecimal payAmount, CouponDO couponDO){
        return getServiceFee(payAmount, couponDO.getFixedFee(), couponDO.getFeeRate(), couponDO.getMaxFee());
    }

    public static BigDecimal calcServiceFee(BigDecimal payAmount, PreCouponDO preCouponDO){
        return getServiceFee(payAmount, preCouponDO.getFixedFee(), preCouponDO.getFeeRate(), preCouponDO.getMaxFee());
    }

    public static BigDecimal calcServiceFee(TicketDO ticketDO){
        logger.debug("show ticket: " + ticketDO);
        // A null price counts as zero, leaving only the fixed fee.
        BigDecimal payAmount = Option.of(ticketDO.getPrice()).getOrElse(BigDecimal.ZERO);
        return getServiceFee(payAmount, ticketDO.getFixedFee(), ticketDO.getFeeRate(), ticketDO.getMaxFee());
    }

    /**
     * Fee = fixed + min(payAmount × rate, maxFee): payAmount 50, fixed 1 and rate 0.02 give 1,
     * capped by max 0.5 to a total of 1.50. A null rate leaves only the fixed part, and a null
     * maxFee leaves the rate part uncapped.
     */
    private static BigDecimal getServiceFee(BigDecimal payAmount, BigDecimal fixedFee, BigDecimal feeRate, BigDecimal maxFee){
        if(fixedFee == null){
            fixedFee = BigDecimal.ZERO;
        }

        BigDecimal floatFee = BigDecimal.ZERO;
        if(feeRate != null){
            BigDecimal fee = payAmount.multiply(feeRate);

            if(maxFee != null){
                floatFee = fee.compareTo(maxFee) >= 0 ? maxFee : fee;
            }else{
                floatFee = fee;
            }
        }

        return fixedFee.add(floatFee).setScale(2, RoundingMode.HALF_UP);
    }

    public static boolean isSatisfiedByTimeRange(String timeRange, Date now){
        // A blank expression means no time restriction.
        if(StringUtils.isBlank(timeRange)){
            return true;
        }
        try {

            // Quartz expressions start with a seconds field and are evaluated in the JVM default
            // time zone, since none is set here; an unparsable expression is printed and gives
            // false.
            CronExpression cronExpression = new CronExpression(timeRange);
            return cronExpression.isSatisfiedBy(now);
        } catch (ParseException ex) {
            System.out.println(ex);
            return false;
        }

    }

    public static boolean isSatisfiedByTimeRange(String timeRange, String now){
        if(StringUtils.isBlank(timeRange)){
            return true;
        }

        try{
            Date date = UTCTime.string2Date(now);

            CronExpression cronExpression = new CronExpression(timeRange);
            // This assert runs only when assertions are enabled with -ea.
            assert date != null;
            return cronExpression.isSatisfiedBy(date);
        } catch (ParseException ex) {
            System.out.println(ex);
            return false;
        }
    }

    public static void main(String[] args) {
        try{
            // withZoneSameLocal keeps the local wall-clock time and relabels it as Auckland time,
            // so the instant moves by the difference between the two offsets.
            Date now = Date.from(ZonedDateTime.now().withZoneSameLocal(ZoneId.of("Pacific/Auckland")).toInstant());

            // Matches every second of Sunday through Thursday, so the printed result depends only
            // on the weekday of the computed instant.
            CronExpression expression = new CronExpression("* * * ? * SUN,MON,TUE,WED,THU *");
            System.out.println(expression.isSatisfiedBy(now));
            System.out.println(now);
        }catch (Exception ex){
            System.out.println(ex.getMessage());
        }
    }
}
