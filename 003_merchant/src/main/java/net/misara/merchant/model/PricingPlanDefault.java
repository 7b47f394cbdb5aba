package net.misara.merchant.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class is for default pricingPlan
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PricingPlanDefault extends PricingPlan {

    /**
     * The all-args constructor takes only merchantType; the inherited builder() builds a plain
     * PricingPlan.
     */
    private String merchantType;

}
