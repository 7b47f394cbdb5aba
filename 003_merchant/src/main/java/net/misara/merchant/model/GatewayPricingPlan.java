/*
 * Groups the pricing plans offered for one payment type, with a flag telling whether that payment
 * type is active.
 */
package net.misara.merchant.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.domain.PaymentType;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GatewayPricingPlan {

    PaymentType paymentType;
    Boolean isActive;
    List<PricingPlan> pricingPlans;
}
