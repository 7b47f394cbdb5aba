package net.misara.common.repository;

import net.misara.common.model.AppShareDataDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

/**
 * A null itemId drops the item filter, so several enabled rows of the type may match. A
 * single-object return then makes MyBatis throw rather than pick one. Disabled rows read as null.
 */
@Repository
@Mapper
public interface AppShareDataMapper {

  /**
   * Get enabled data for sharing.
   * @param type
   * @param itemId
   * @return
   */
  @Select("<script>"
          + "select * from d_app_share_data where enabled = 1 and type = #{type}"
          + " <if test=\"itemId!=null\"> and item_id = #{itemId} </if>"
          + "</script>")
  AppShareDataDO
      getEnabledShareDataByTypeAndItemId(@Param("type") String type, @Param("itemId") String itemId);

  /**
   * Get enabled data for sharing by ID.
   * @param id
   * @return
   */
  @Select("select * from d_app_share_data where enabled = 1 and id = #{id}")
  AppShareDataDO getEnabledShareDataById(@Param("id") Integer id);

}
