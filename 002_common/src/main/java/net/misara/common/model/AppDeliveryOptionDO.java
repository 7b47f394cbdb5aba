/*
 * Serializable data holder for one delivery option with its fee, fee threshold and type, with the
 * same Lombok-generated members as the band classes.
 */
package net.misara.common.model;

import java.io.Serializable;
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
public class AppDeliveryOptionDO implements Serializable {

    private int id;

    private int shippingFeeGroupId;

    private int deliveryAreaId;

    private String name;

    private BigDecimal shippingFee;

    private BigDecimal shippingFeeThreshold;

    /**
     * Unlike the int fields, this Integer can be null, and the no-args constructor leaves it null.
     */
    private Integer type;

    private String createdOn;

    private String updatedOn;

}
