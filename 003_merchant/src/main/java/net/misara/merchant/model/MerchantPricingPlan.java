/*
 * Groups a merchant's pricing: merchant-level margin and enablement flags plus a list of
 * per-gateway plans, each field carrying a GuiField description label.
 */
package net.misara.merchant.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.misara.common.reflect.annotations.GuiClass;
import net.misara.common.reflect.annotations.GuiField;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
@GuiClass(desc = "Payment Gateways")
public class MerchantPricingPlan {

    @GuiField(desc = "Merchant ID")
    Integer merchantId;

    /**
     * Boxed Boolean, so it stays null when the builder or no-args constructor leaves it unset.
     */
    @GuiField(desc = "Is Merchant Pays Margin")
    Boolean isMerchantPaysMargin;

    @GuiField(desc = "Is Merchant Enabled")
    Boolean isMerchantEnabled;

    @GuiField(desc = "Payment Gateways")
    List<GatewayPricingPlan> gatewayPricingPlans;

}
