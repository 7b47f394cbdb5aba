/*
 * Finds the delivery option for an area within a shipping fee group.
 */
package net.misara.common.repository;

import net.misara.common.model.AppDeliveryOptionDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface AppDeliveryOptionMapper {
    /**
     * Returns null when no option exists for the pair. If several exist, limit 1 without an order
     * by returns any one of them.
     */
    @Select("select * from d_app_delivery_options where delivery_area_id = #{areaId} and shipping_fee_group_id = #{shippingFeeGroupId} limit 1")
    AppDeliveryOptionDO getDeliveryOptionByAreaIdAndShippingFeeGroupId(@Param("areaId") Integer areaId,
                                                                       @Param("shippingFeeGroupId") Integer shippingFeeGroupId);
}
