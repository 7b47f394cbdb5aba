/*
 * Reads d_settle_white_org entries keyed by org_id: countByOrgId gives the number of entries for
 * an org, zero when none, and findAll returns every entry unfiltered.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.SettleWhiteOrg;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface SettleWhiteOrgMapper {

    @Select("SELECT COUNT(*) FROM d_settle_white_org WHERE org_id=#{orgId}")
    int countByOrgId(@Param("orgId") Integer orgId);

    @Select("SELECT id, org_id AS orgId, create_date AS createDate, modify_date AS modifyDate FROM d_settle_white_org")
    List<SettleWhiteOrg> findAll();
}
