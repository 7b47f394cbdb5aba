/*
 * Carries one business's shipping fee group as a Lombok data object with accessors, a builder and
 * both constructors.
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
public class AppShippingFeeGroupDO implements Serializable {

    private int id;

    private int businessId;

    private String description;

    /**
     * BigDecimal keeps money amounts exact, unlike double.
     */
    private BigDecimal shippingFee;

    private BigDecimal shippingFeeThreshold;

    private String createdOn;

    private String updatedOn;
}
