package net.misara.common.domain;

import java.util.List;

import lombok.Data;

/**
 * Filters and paging of a settle order query. offset counts rows: page 3 of size 20 has offset 40.
 */
@Data
public class SettleQueryCondition {
    private String fuzzyString;
    private List<Integer> status;
    private Integer currency;
    private Integer type;
    private String startTime;
    private String endTime;
    /**
     * When set, the oldest orders come first.
     */
    private Boolean queryPendingOrders;
    private Integer offset;
    private Integer pageSize;
}
