/*
 * Holds one coupon record as a plain serializable value object; Lombok generates accessors,
 * equals, hashCode, toString, a builder and both constructors.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppCouponTakeDO implements Serializable {
    /**
     * Every field is a wrapper type, so any of them, id and deleted included, stays null unless
     * set.
     */
    private Integer id;
    private Integer couponId;
    private String userId;
    private String transactionId;
    /**
     * Dates and times are plain strings, so no format is checked.
     */
    private String validFrom;
    private String validTo;
    private Integer status;
    private String takenOn;
    private String activatedOn;
    private String usedOn;
    /**
     * Lombok's equals uses BigDecimal.equals, so a price of 1.0 and one of 1.00 make two records
     * unequal.
     */
    private BigDecimal price;
    private BigDecimal discount;
    private BigDecimal fee;
    private String snapshot;
    private Boolean deleted;
    private String createdOn;
    private String modifiedOn;
    private String prepaidWalletCode;
}
