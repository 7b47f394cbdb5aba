/*
 * Provides TaskType records through the base service's generic operations. It supplies the
 * TaskTypeMapper those operations run against and returns a fixed table-type code.
 */
package net.misara.merchant.service;

import lombok.Data;
import net.misara.common.service.BaseService;
import net.misara.merchant.model.TaskType;
import net.misara.merchant.repository.TaskTypeMapper;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Data
@Service
public class TaskTypeService extends BaseService<TaskType> {
    Logger logger = Logger.getLogger(this.getClass().getName());

    @Autowired
    private TaskTypeMapper mapper;

    @Override
    protected TaskTypeMapper getMapper() {
        return mapper;
    }

    protected String getTableType() {
        return "s";
    }
}
