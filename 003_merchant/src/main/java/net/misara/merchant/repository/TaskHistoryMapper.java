/*
 * Clears or reads d_task_history rows as Task objects, using the shared BaseMapper for other
 * access.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.Task;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TaskHistoryMapper extends BaseMapper<Task> {

    @Delete("delete from d_task_history")
    int deleteAll();

    /**
     * The lone argument binds to #{taskId}; rows come newest updated first.
     */
    @Select("select * from d_task_history where id = #{taskId} order by updated desc")
    List<Task> selectTaskHistory(Integer id);

}
