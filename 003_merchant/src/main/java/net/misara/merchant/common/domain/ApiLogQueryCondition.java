package net.misara.merchant.common.domain;

import lombok.Data;

/**
 * Filter and page of the API log list. A null field drops its condition; offset is a row count.
 */
@Data
public class ApiLogQueryCondition {

    private ApiLogStatusType status;
    private ApiLogType type;
    private String startTime;
    private String endTime;
    private String fuzzyString;
    private Integer offset;
    private Integer pageSize;

}
