/*
 * Reads, filters, updates and clears tasks in d_task, loading each task's type through a nested
 * query on d_task_type. selectTask and filterTask both map the task_type_id column to a TaskType
 * by calling selectTaskType once per returned row.
 */
package net.misara.merchant.repository;

import java.util.Date;
import java.util.List;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.common.domain.TaskStatus;
import net.misara.merchant.common.domain.TaskTypeCode;
import net.misara.merchant.model.Task;
import net.misara.merchant.model.TaskType;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TaskMapper extends BaseMapper<Task> {

    @Select("SELECT * FROM d_task WHERE id = #{id}")
    @Results(
            @Result(property = "taskType",column = "task_type_id",javaType = TaskType.class,
                    one = @One(select = "selectTaskType")))
    Task selectTask(Integer id);

    @Select("SELECT * FROM d_task_type WHERE id = #{id}")
    TaskType selectTaskType(Integer id);

    /**
     * Unnamed arguments are referenced as param1 to param3, and a null argument switches its
     * filter off. For example, filterTask(null, code, null) returns every task of that type code
     * whatever its status or admin.
     */
    @Select("select t.* from d_task as t, d_task_type as tt "
            + "where (#{param1} is null or t.status = #{param1} ) "
            + "and (#{param2} is null or tt.task_code=#{param2}) "
            + "and (#{param3} is null or t.assigned_admin_email=#{param3})"
            + "and t.task_type_id = tt.id")
    @Results(
            @Result(property = "taskType",column = "task_type_id",javaType = TaskType.class,
                    one = @One(select = "selectTaskType")))
    List<Task> filterTask(TaskStatus taskStatus, TaskTypeCode taskTypeCode, String adminEmail);


    /**
     * param1 is the task id and param2 the new type id; returns the number of rows changed.
     */
    @Update("update d_task set task_type_id = #{param2} where id = #{param1}")
    int updateTaskTypeId(Integer id, Integer taskTypeId);

    /**
     * Overwrites all six columns at once, so a null argument writes null; the type column takes
     * the id of the given TaskType.
     */
    @Update("update d_task "
            + "set update_date=#{updateDate},"
            + "status=#{status},"
            + "task_type_id=#{taskType.id},"
            + "assigned_admin_email=#{assignedAdminEmail},"
            + "notes=#{notes},"
            + "number_of_times_ignored=#{numberOfTimesIgnored} "
            + "where id=#{id}")
    int updateTask(@Param("id") Integer id, @Param("updateDate") Date updateDate, @Param("status") TaskStatus taskStatus,
                   @Param("taskType") TaskType taskType, @Param("assignedAdminEmail") String assignedAdminEmail,
                   @Param("notes") String notes, @Param("numberOfTimesIgnored") Integer numberOfTimesIgnored);

    @Delete("delete from d_task")
    int deleteAll();
}
