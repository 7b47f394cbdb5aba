/*
 * Coupon terms: type, preAmount, discount, discountRate and maxDiscount, plus fixedFee, feeRate
 * and maxFee; PreCouponDO carries fields with the same names.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

@Data
public class CouponDO implements Serializable {
    private Integer type;
    private BigDecimal preAmount;
    private BigDecimal discount;
    private BigDecimal discountRate;
    private BigDecimal maxDiscount;
    private BigDecimal fixedFee;
    private BigDecimal feeRate;
    private BigDecimal maxFee;
}
