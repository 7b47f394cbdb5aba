/*
 * Returns every distance option row for one delivery option, in no set order and possibly empty.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppDeliveryDistanceOptionDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface AppDeliveryDistanceOptionMapper {
    @Select("select * from d_app_delivery_distance_options where delivery_option_id = #{deliveryOptionId}")
    List<AppDeliveryDistanceOptionDO> getDeliveryDistanceOptionsByDeliveryOptionId(@Param("deliveryOptionId") Integer deliveryOptionId);
}
