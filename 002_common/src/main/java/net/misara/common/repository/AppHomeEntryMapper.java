/*
 * Lists enabled home-screen entries by ascending queue, either capped at a caller-given count or
 * in full.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppHomeEntryDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface AppHomeEntryMapper {

    /**
     * limit caps the row count, so a limit of 4 returns the four lowest-queue entries.
     */
    @Select("select * from d_app_home_entries where enabled = 1 order by queue asc limit #{limit}")
    List<AppHomeEntryDO> getHomeEntries(@Param("limit") int limit);

    @Select("select * from d_app_home_entries where enabled = 1 order by queue asc")
    List<AppHomeEntryDO> getEnabledHomeEntries();

}
