/*
 * MyBatis mapper for delivery areas, which form a tree through parent_id, with lookups by id, by
 * parent, and by name matched against either the name or the name_cn column.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppDeliveryAreaDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface AppDeliveryAreaMapper {
    @Select("select * from d_app_delivery_areas")
    List<AppDeliveryAreaDO> getAllDeliveryAreas();

    /**
     * Name lookups also match name_cn, and limit 1 returns an arbitrary row if several areas share
     * the name. Returns null if none match.
     */
    @Select("select * from d_app_delivery_areas where name = #{name} or name_cn = #{name} limit 1")
    AppDeliveryAreaDO getDeliveryAreaByName(@Param("name") String name);

    @Select("select * from d_app_delivery_areas where id = #{id}")
    AppDeliveryAreaDO getDeliveryAreaById(@Param("id") Integer id);

    @Select("select * from d_app_delivery_areas where parent_id = #{parentId}")
    List<AppDeliveryAreaDO> getDeliveryAreasByParentId(@Param("parentId") Integer parentId);

    /**
     * Scoping by parent separates areas that share a name under different parents. Either name
     * column may match.
     */
    @Select("select * from d_app_delivery_areas where (name = #{name} or name_cn = #{name}) and parent_id = #{parentId} limit 1")
    AppDeliveryAreaDO getDeliveryAreaByParentIdAndName(@Param("parentId") Integer parentId,
                                                       @Param("name") String name);
}
