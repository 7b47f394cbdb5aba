/*
 * Inserts Tasks objects into d_tasks, reading each column value from the object's properties.
 */
package net.misara.merchant.repository;

import net.misara.merchant.model.Tasks;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TasksMapper {

    /**
     * Writes all nine columns and returns the inserted row count.
     */
    @Insert("INSERT INTO d_tasks(created, updated, assigned_admin_id, version, task_type, status, description, "
            + "source, parameter) VALUES(#{created}, #{updated}, #{assignedAdminId}, #{version}, #{taskType}, "
            + "#{status}, #{description}, #{source}, #{parameter})")
    int saveOne(Tasks tasks);

    /**
     * Writes only five columns, leaving assigned_admin_id, updated, version and description out of
     * the insert.
     */
    @Insert("insert into d_tasks(task_type, created, status, parameter, source) "
            + "values(#{taskType}, #{created}, #{status}, #{parameter}, #{source})")
    int insertOnBoardData(Tasks tasks);

}
