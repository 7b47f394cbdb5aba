/*
 * Finds the risk level band for a merchant type whose inclusive min_value to max_value range
 * contains a given risk value.
 */
package net.misara.merchant.repository;

import net.misara.common.domain.MerchantType;
import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.RiskLevel;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface RiskLevelMapper extends BaseMapper<RiskLevel> {

    /**
     * A value of 50 matches a band from 40 to 50. No matching band gives null, and overlapping
     * bands make this single-result call fail.
     */
    @Select("SELECT * FROM s_risk_level rl WHERE rl.merchant_type = #{merchantType} " +
            "AND #{riskLevelValue} >= rl.min_value AND #{riskLevelValue} <= rl.max_value ")
    RiskLevel findByMerchantTypeAndRiskLevelValue(@Param("merchantType") MerchantType merchantType,
                                                  @Param("riskLevelValue") Integer riskLevelValue);

}
