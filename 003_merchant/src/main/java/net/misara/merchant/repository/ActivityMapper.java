/*
 * MyBatis mapper over d_activities that lists every activity or finds one by its activity_id and
 * sub_id pair.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.ActivityModel;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface ActivityMapper extends BaseMapper<ActivityModel> {

    @Select("SELECT * FROM d_activities")
    List<ActivityModel> findActivities();

    /**
     * Both ids are needed for the match, and null is returned when no row has the pair.
     */
    @Select("SELECT * FROM d_activities WHERE activity_id = #{activity_id} and sub_id = #{sub_id}")
    ActivityModel findActivityByID(@Param("activity_id") int activityId, @Param("sub_id") int subId);

}
