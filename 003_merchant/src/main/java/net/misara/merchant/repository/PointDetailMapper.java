/*
 * Adds rows to d_point_details through savePointDetail, on top of the generic BaseMapper
 * operations for PointDetailModel.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.PointDetailModel;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface PointDetailMapper extends BaseMapper<PointDetailModel> {
    @Insert("INSERT INTO d_point_details(org_id, point, event_id, comments) VALUES(#{org_id}, #{point}, #{event_id}, #{comments})")
    int savePointDetail(@Param("org_id") int orgId, @Param("point") BigDecimal point, @Param("event_id") int eventId, @Param("comments") String comments);
}
