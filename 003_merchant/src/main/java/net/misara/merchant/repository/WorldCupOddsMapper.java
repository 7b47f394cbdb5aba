/*
 * MyBatis mapper for the d_world_cup_odds table. One query returns every row, and another returns
 * the single row that matches an activity id, a sub-activity id and a rate type.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.WorldCupOddsModel;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface WorldCupOddsMapper 
extends BaseMapper<WorldCupOddsModel> {

    /**
     * Has no WHERE or ORDER BY, so the list holds the whole table in whatever order the database
     * returns it.
     */
    @Select("SELECT * FROM d_world_cup_odds")
    List<WorldCupOddsModel> findOdds();

    /**
     * All three conditions must match. Because the method returns one model, MyBatis gives null
     * when no row matches and throws when more than one row does.
     */
    @Select("SELECT * FROM d_world_cup_odds WHERE d_world_cup_odds.activity_id = #{activity_id} and "
        +"d_world_cup_odds.activity_sub_id = #{activity_sub_id} and "
        +"d_world_cup_odds.rate_type = #{rate_type}")
    WorldCupOddsModel findOddsByID(
        @Param("activity_id") int activity_id, 
        @Param("activity_sub_id") int activity_sub_id, 
        @Param("rate_type") int rate_type);
}
