/*
 * Declares adding an API log and querying logs with one condition type, either as a total count or
 * as a page.
 */
package net.misara.merchant.service;

import java.util.List;

import net.misara.merchant.common.domain.ApiLogQueryCondition;
import net.misara.merchant.model.ApiLog;

/**
 * API日志服务
 *
 */
public interface IApiLogModule {

    /**
     * 增加API日志
     * @param apiLog
     */
    boolean addApiLog(ApiLog apiLog);

    int countApiLog(ApiLogQueryCondition apiLogQueryCondition);

    List<ApiLog> getApiLogByPage(ApiLogQueryCondition apiLogQueryCondition);
}
