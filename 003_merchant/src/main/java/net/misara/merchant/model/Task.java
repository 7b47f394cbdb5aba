package net.misara.merchant.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.merchant.common.domain.TaskStatus;
import net.misara.merchant.common.domain.TaskTypeCode;

@Data
@NoArgsConstructor
public class Task extends LockableEntityBase {

    private TaskStatus status;
    /**
     * Read through task_type_id by TaskMapper; as an entity it is not written by the generic
     * insert/update.
     */
    private TaskType taskType;
    /**
     * The task_type_id column written by the generic insert: the task type rows are numbered in
     * the order of TaskTypeCode, from 1 (data.sql).
     */
    private Integer taskTypeId;
    private String assignedAdminEmail;
    private String description;
    private String notes;
    private Integer numberOfTimesIgnored;

    public Task(TaskStatus status, TaskTypeCode taskTypeCode, String assignedAdminEmail,
                String description, String notes, Integer numberOfTimesIgnored) {
        this.status = status;
        this.taskType = new TaskType(taskTypeCode);
        this.taskTypeId = taskTypeCode.ordinal() + 1;
        this.assignedAdminEmail = assignedAdminEmail;
        this.description = description;
        this.notes = notes;
        this.numberOfTimesIgnored = numberOfTimesIgnored;
    }
}
