/*
 * MyBatis mapper that reads auto-service configuration rows by organisation and currency, mapping
 * columns to camel-case properties through aliases.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.AutoServiceConfig;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AutoServiceConfigMapper {

    /**
     * The where tag drops a leading AND, so currency can be filtered alone. With both arguments
     * null, no where clause is emitted and every row is returned.
     */
    @Select({
            "<script>",
            "SELECT id, org_id AS orgId, currency, trigger_time AS triggerTime, trigger_time_zone AS triggerTimeZone, enabled, create_date AS createDate, modify_date AS modifyDate",
            " FROM d_auto_service_config",
            " <where>",
            "<if test=\"orgId!=null\"> org_id=#{orgId} </if>",
            "<if test=\"currency!=null\"> AND currency=#{currency} </if>",
            "</where>",
            "</script>"
    })
    List<AutoServiceConfig> getConfigByCondition(@Param("orgId") Integer org_id,
                                                 @Param("currency") Integer currency);
}
