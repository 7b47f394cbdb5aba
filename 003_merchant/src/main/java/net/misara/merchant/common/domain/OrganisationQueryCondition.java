package net.misara.merchant.common.domain;

import lombok.Data;
import net.misara.common.domain.MerchantType;

/**
 * Filter and page of the organisation list. A null field drops its condition; dateType
 * ("onboarding" or "verification") picks the date column that startTime/endTime bound; offset is
 * a row count.
 */
@Data
public class OrganisationQueryCondition {

    private MerchantType merchantType;
    private VerificationStatusType status;
    private RiskLevelType riskLevel;
    private String dateType;
    private String startTime;
    private String endTime;
    private String fuzzyString;
    private Integer offset;
    private Integer pageSize;

}
