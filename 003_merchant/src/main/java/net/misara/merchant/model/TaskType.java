package net.misara.merchant.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.model.EntityBase;
import net.misara.merchant.common.domain.TaskTypeCode;

/**
 * A row of the task type table (task_code holds a TaskTypeCode name).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskType extends EntityBase {

    private TaskTypeCode taskCode;

}
