/*
 * Reads a four-level area hierarchy from s_area, where each row points to its parent through
 * parent_id. Level 1 rows are read directly. Level 3 rows are found through their level-2 parent,
 * and level 4 rows are the direct children of a level-3 id.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppAreaDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface AppAreaMapper {

    /**
     * Returns every level-1 row, with no ordering.
     */
    @Select("select * from s_area where area_level = 1")
    List<AppAreaDO> getCountries();

    /**
     * Walks up two parents, so the given level-1 id yields its level-3 grandchildren and skips
     * level 2. The results are sorted by queue.
     */
    @Select("select  distinct s3.* from  s_area s3 " +
            "left join s_area s2 on  s3.parent_id = s2.id " +
            "left join s_area s1 on  s2.parent_id = s1.id " +
            "where  s1.area_level = 1 " +
            " and s2.area_level = 2 " +
            " and s3.area_level = 3 " +
            " and s1.id = #{countryId} order by s3.queue")
    List<AppAreaDO> getCitiesByCountryId(@Param("countryId") Integer countryId);

    /**
     * Returns level-4 rows whose parent is the given id, sorted by queue.
     */
    @Select("select * from s_area where area_level = 4" +
            " and parent_id= #{cityId} order by queue")
    List<AppAreaDO> getAreasByCityId(@Param("cityId") Integer cityId);

}
