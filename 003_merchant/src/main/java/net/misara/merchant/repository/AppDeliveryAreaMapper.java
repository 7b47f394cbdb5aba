/*
 * MyBatis mapper that returns every row of d_app_delivery_areas, unfiltered and in no set order.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.AppDeliveryAreaDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface AppDeliveryAreaMapper {

    @Select("select * from d_app_delivery_areas")
    List<AppDeliveryAreaDO> getAllDeliveryAreas();

}
