/*
 * Reads claw crane rows, either all of them or one by code.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppClawCraneDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppClawCraneMapper {

    @Select("select * from d_app_claw_cranes")
    List<AppClawCraneDO> getAllClawCranes();

    /**
     * Returns null for an unknown code, and MyBatis throws if the code matches more than one row.
     */
    @Select("select * from d_app_claw_cranes where code = #{code}")
    AppClawCraneDO getClawCraneByCode(@Param("code") String code);
}
