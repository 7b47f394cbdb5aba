/*
 * Carries one coupon's data in an app payment response as a plain serializable value. Lombok
 * generates the accessors, equals, hashCode, toString, a builder and both constructors, and
 * callers fill it through the builder or the setters.
 */
package net.misara.merchant.controller.payment.app.response;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AppCouponResponse implements Serializable {
    private Integer id;
    private Integer type;
    private String title;
    private String conditions;
    private String tips;
    private Integer issuer;
    private Boolean takable;
    private Boolean flashSale;
    /**
     * Validity bounds are kept as Strings, so no date format is checked here.
     */
    private String validFrom;
    private String validTo;
    private Integer validDays;
    private String currency;
    /**
     * Amounts use BigDecimal to keep exact decimal values, and no order between the minimum and
     * maximum is enforced.
     */
    private BigDecimal maxOriginalAmount;
    private BigDecimal minOriginalAmount;
    private String discountInfo;
    private BigDecimal discountAmount;
    private BigDecimal discountRate;
    private BigDecimal discountMaxAmount;
    private Integer numberLeft;
    /**
     * This field is primitive, so unlike the others it reads false rather than null when neither
     * the builder nor a setter sets it.
     */
    private boolean taken;
    private BigDecimal price;
    private BigDecimal originalPrice;

    private Integer shareId;
    private Integer takeId;
    private String takeValidFrom;
    private String takeValidTo;
    private Integer takeStatus;
}
