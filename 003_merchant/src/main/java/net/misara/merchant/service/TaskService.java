/*
 * Creates and updates Task records kept through TaskMapper. createByParams fills the task type's
 * description template from the given parameters, assigns the task and inserts it with system
 * fields set. update loads the stored task and checks the requested status against it. It then
 * writes the stored version to history before saving the new one.
 */
package net.misara.merchant.service;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.common.exception.BadRequestException;
import net.misara.common.exception.NotFoundException;
import net.misara.common.model.Admin;
import net.misara.common.model.AppProps;
import net.misara.common.service.BaseService;
import net.misara.merchant.common.domain.TaskParamName;
import net.misara.merchant.common.domain.TaskStatus;
import net.misara.merchant.common.domain.TaskTypeCode;
import net.misara.merchant.common.exception.LatiException;
import net.misara.merchant.model.Task;
import net.misara.merchant.model.TxnContext;
import net.misara.merchant.repository.AdminMapper;
import net.misara.merchant.repository.TaskMapper;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Data
@Service
public class TaskService extends BaseService<Task> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private TaskMapper taskMapper;
    @Autowired
    private AdminMapper adminMapper;
    @Autowired
    private AppProps appProperties;

    @Override
    protected TaskMapper getMapper() {
        return taskMapper;
    }

    public Task findOne(TxnContext txnCtx, Integer id) throws BadRequestException, NotFoundException {
        return taskMapper.selectTask(id);
    }

    /**
     * Parameter keys are turned into their enum names, so a "${NAME}" placeholder in the type's
     * description is replaced by the value under that key. Placeholders with no matching key are
     * left as written.
     */
    public Task createByParams(TxnContext txnCtx,
                               TaskTypeCode taskTypeCode,
                               Map<TaskParamName, Object> params) throws Exception {

        Map<String, Object> strParams = new HashMap<>();
        for (Map.Entry<TaskParamName, Object> entry : params.entrySet()) {
            strParams.put(entry.getKey().name(), entry.getValue());
        }

        String desc = StrSubstitutor.replace(taskTypeCode.getDesc(), strParams);
        Task newTask = new Task(
                TaskStatus.ASSIGNED,
                taskTypeCode,
                txnCtx.getLoginContext().getEmail(),
                desc,
                "Created by system",
                0);
        // The USER_ID parameter must be a String if present; when it is absent, the task goes to
        // the logged-in user's id.
        String adminUserEmail = (String) params.get(TaskParamName.USER_ID);
        if (adminUserEmail == null) {
            adminUserEmail = txnCtx.getLoginContext().getUserId();
        }
        newTask.setAssignedAdminEmail(adminUserEmail);
        // The true flag is used for creation here, while update passes false.
        txnCtx.setSystemFields(newTask, true);
        taskMapper.insert(newTask);
        logger.info("inserted {}", newTask.toString());
        return newTask;
    }

    public void update(TxnContext txnCtx, Task newTask) throws BadRequestException, NotFoundException, LatiException {
        // Loaded through the base-class lookup by id, so checks compare against the stored state
        // rather than the caller's copy.
        Task oldTask = findOne(newTask.getId());
        // Statuses other than the three below are saved without checks.
        switch (newTask.getStatus()) {
            case ASSIGNED:
                if (null == newTask.getAssignedAdminEmail()) {
                    throw new LatiException(ResCode.TASK_NO_EMAIL_ASSIGNED);
                }

                // Reassigning a task to the admin who already holds it is rejected.
                if (oldTask.getAssignedAdminEmail() != null &&
                        oldTask.getAssignedAdminEmail().equals(newTask.getAssignedAdminEmail())) {
                    throw new LatiException(ResCode.TASK_SAME_EMAIL_ASSIGNED);
                }

                Admin admin = adminMapper.getAdminByEmail(newTask.getAssignedAdminEmail());
                if (null == admin) {
                    throw new LatiException(ResCode.TASK_SPECIFIED_ADMIN_USER_NOT_FOUND, newTask.getAssignedAdminEmail());
                }
                break;
            case IGNORED:
                // The ignore count comes from the stored task, not the caller's value. Example:
                // with a maximum of 3 and a stored count of 3, the new count 4 exceeds it and the
                // update fails.
                newTask.setNumberOfTimesIgnored(oldTask.getNumberOfTimesIgnored() + 1);
                if (newTask.getNumberOfTimesIgnored() > appProperties.getTasksMaxIgnores()) {
                    throw new LatiException(ResCode.TASK_MAX_IGNORES_EXCEEDED);
                }
                break;
            case COMPLETED:
                if (oldTask.getStatus().equals(TaskStatus.COMPLETED)) {
                    throw new LatiException(ResCode.TASK_ALREADY_COMPLETE);
                }
                break;
            default:
        }
        // Both copies get update-time system fields before the history row and the update are
        // written.
        txnCtx.setSystemFields(oldTask, false);
        txnCtx.setSystemFields(newTask, false);

        // created is copied from the stored task, so an update cannot change it.
        newTask.setCreated(oldTask.getCreated());
        logger.info("update task {}", newTask.toString());
        // The prior state goes to history before the overwrite, so every update leaves a history
        // row.
        taskMapper.insertHistory(oldTask);
        taskMapper.update(newTask);
    }
}
