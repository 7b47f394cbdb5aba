package net.misara.common.util;

import java.util.List;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * One page of a list query: the rows of this page, the paging values echoed back and the total
 * row count. extraInfo carries per-key summaries (such as the amount totals per currency in the
 * transaction list) and stays null where a list has none.
 */
@Data
public class PageResult<T> {

    private int totalNum;

    private Integer pageSize;

    private Integer currentPageNo;

    private List<T> result;

    private HashMap<String, ? extends Map<String, ?>> extraInfo;
}
