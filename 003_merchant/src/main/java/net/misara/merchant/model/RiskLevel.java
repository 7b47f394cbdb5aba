/*
 * Pairs a merchant type and risk level type with integer minimum and maximum values; Lombok
 * generates accessors, equals, hashCode and toString.
 */
package net.misara.merchant.model;

import lombok.Data;
import net.misara.common.domain.MerchantType;
import net.misara.common.model.EntityBase;
import net.misara.merchant.common.domain.RiskLevelType;

@Data
public class RiskLevel extends EntityBase {
    private static final long serialVersionUID = -2029817628127270927L;

    private MerchantType merchantType;

    private RiskLevelType riskLevelType;
    private Integer minValue;
    private Integer maxValue;
}
