/*
 * MyBatis mapper that finds the delivery option for a delivery area and a shipping fee group pair.
 */
package net.misara.merchant.repository;

import net.misara.common.model.AppDeliveryOptionDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface AppDeliveryOptionMapper {

    /**
     * Returns null when the pair has no option. If several match, limit 1 keeps one of them, in no
     * set order.
     */
    @Select("select * from d_app_delivery_options where delivery_area_id = #{areaId} and shipping_fee_group_id = #{shippingFeeGroupId} limit 1")
    AppDeliveryOptionDO getDeliveryOptionByAreaIdAndShippingFeeGroupId(@Param("areaId") Integer areaId,
                                                                       @Param("shippingFeeGroupId") Integer shippingFeeGroupId);
}
