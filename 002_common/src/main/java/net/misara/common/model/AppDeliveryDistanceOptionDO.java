/*
 * Plain data holder for one distance band with its bounds and fee; Lombok generates both
 * constructors, a builder, accessors, equals, hashCode and toString.
 */
package net.misara.common.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
@ToString
public class AppDeliveryDistanceOptionDO {

    private int id;

    private int deliveryOptionId;

    /**
     * BigDecimal equality counts scale, so generated equals treats 5.0 and 5.00 as different.
     */
    private BigDecimal distanceFrom;

    private BigDecimal distanceTo;

    private BigDecimal shippingFee;

    private String createdOn;

    private String updatedOn;

}
