/*
 * Stores and lists an organisation's bet records in the world cup table, on top of the generic
 * operations inherited from BaseMapper. Each bet row is written from individual arguments, and the
 * rows are read back by organisation id.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.WorldCupBetModel;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface WorldCupMapper extends BaseMapper<WorldCupBetModel> {

    /**
     * Returns every bet row for the organisation, in no guaranteed order, and an empty list when
     * there are none.
     */
    @Select("SELECT * FROM d_organisation_world_cup " +
            "WHERE d_organisation_world_cup.org_id = #{org_id}")
    List<WorldCupBetModel> findBetsByID(@Param("org_id") int org_id);

    @Insert("INSERT INTO d_organisation_world_cup(point, activity_id, activity_sub_id, rate, bet_time, bet_type, org_id, settled) " +
            "VALUES(#{point}, #{activity_id}, #{activity_sub_id}, #{rate}, #{bet_time}, #{bet_type}, #{org_id}, #{settled})")
    int addBetDetail(@Param("point") BigDecimal point, @Param("activity_id") int activity_id,
                     @Param("activity_sub_id") int activity_sub_id, @Param("rate") float rate,
                     @Param("bet_time") Date bet_time, @Param("bet_type") int bet_type,
                     @Param("org_id") int org_id, @Param("settled") int settled);

}
