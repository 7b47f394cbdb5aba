/*
 * Looks up a task type in s_task_type by its code.
 */
package net.misara.merchant.repository;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.TaskType;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TaskTypeMapper extends BaseMapper<TaskType> {

    /**
     * The single argument binds to #{taskTypeCode} despite the differing name; returns null when
     * no row matches.
     */
    @Select("SELECT * FROM s_task_type WHERE task_code = #{taskTypeCode}")
    TaskType getByTaskTypeCode(String taskCode);

}
