/*
 * Plain data holder for one weight band with its bounds and fee, with the same Lombok-generated
 * members.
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
public class AppDeliveryWeightOptionDO {

    private int id;

    private int deliveryOptionId;

    /**
     * A no-args or empty-builder instance leaves these bounds null and the int ids at 0.
     */
    private BigDecimal weightFrom;

    private BigDecimal weightTo;

    private BigDecimal shippingFee;

    private String createdOn;

    private String updatedOn;

}
