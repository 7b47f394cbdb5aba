/*
 * Fetches the data column of one s_permission row by id as a raw String, or null when that id has
 * no row.
 */
package net.misara.merchant.repository;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface PermissionInfoMapper {

    @Select("SELECT data FROM s_permission WHERE id = #{id}")
    String getPermissionInfo(@Param("id")int id);
}
