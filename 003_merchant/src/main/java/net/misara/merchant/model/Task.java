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
    private String assignedAdminEmail;
    private String description;
    private String notes;
    private Integer numberOfTimesIgnored;

    public Task(TaskStatus status, TaskTypeCode taskTypeCode, String assignedAdminEmail,
                String description, String notes, Integer numberOfTimesIgnored) {
        this.status = status;
        this.taskType = new TaskType(taskTypeCode);
        this.assignedAdminEmail = assignedAdminEmail;
        this.description = description;
        this.notes = notes;
        this.numberOfTimesIgnored = numberOfTimesIgnored;
    }
}
