/*
 * Serializable Lombok data class for an app coupon's type, issuer, amount limits, discount terms
 * and validity.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_app_coupons. Dates are UTC "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class AppCouponDO implements Serializable {
    private Integer id;
    private Integer type;
    private Integer issuer;
    private Integer status;
    /**
     * Boolean wrappers stay null when unset, and Lombok names their getters getTakable and
     * getShowFront.
     */
    private Boolean takable;
    private Boolean showFront;
    private Integer number;
    private BigDecimal minOriginalAmount;
    private BigDecimal maxOriginalAmount;
    private BigDecimal discountAmount;
    private BigDecimal discountRate;
    private BigDecimal discountMaxAmount;
    private String validFrom;
    private String validTo;
    private Integer validDays;
    private String prepaidWalletCode;
}
