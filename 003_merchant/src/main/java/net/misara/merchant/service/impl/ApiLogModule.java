/*
 * Stores and reads API log entries through the injected ApiLogMapper, which getMapper also hands
 * to BaseService. Each method wraps one mapper call, logs only the exception message, and returns
 * a sentinel value instead of throwing.
 */
package net.misara.merchant.service.impl;

import java.util.List;

import net.misara.common.service.BaseService;
import net.misara.merchant.common.domain.ApiLogQueryCondition;
import net.misara.merchant.model.ApiLog;
import net.misara.merchant.repository.ApiLogMapper;
import net.misara.merchant.service.IApiLogModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiLogModule extends BaseService<ApiLog> implements IApiLogModule {

    private static final Logger logger = LoggerFactory.getLogger(ApiLogModule.class);

    @Autowired
    private ApiLogMapper apiLogMapper;

    @Override
    protected ApiLogMapper getMapper() {
        return apiLogMapper;
    }

    @Override
    public boolean addApiLog(ApiLog apiLog) {
        try {
            apiLogMapper.insert(apiLog);
            // Success means apiLog carries a non-null id after the insert; an id already set
            // before the call also yields true.
            return apiLog.getId() != null;
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return false;
    }

    @Override
    public int countApiLog(ApiLogQueryCondition queryCondition) {
        try {
            return apiLogMapper.countApiLog(queryCondition);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        // -1 marks a failed count, so callers can tell it apart from a real count of 0.
        return -1;
    }

    @Override
    public List<ApiLog> getApiLogByPage(ApiLogQueryCondition queryCondition) {
        try {
            return apiLogMapper.getApiLogByPage(queryCondition);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        // A null result here means the query threw.
        return null;
    }
}
