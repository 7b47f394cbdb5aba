package net.misara.merchant.controller.goods.request;

import lombok.Data;

/**
 * Paging of a goods order query. Call prepare() before reading the values.
 */
@Data
public class GoodsQueryRequest {

    private static final int DEFAULT_PAGE_SIZE = 20;

    private Integer pageNo;

    private Integer pageSize;

    /**
     * A missing or non-positive page number becomes 1; a missing, non-positive or over-large page
     * size becomes 20.
     */
    public void prepare() {
        if (pageNo == null || pageNo <= 0) {
            pageNo = 1;
        }
        if (pageSize == null || pageSize <= 0 || pageSize > DEFAULT_PAGE_SIZE) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
    }

    /**
     * Rows to skip before this page, e.g. page 3 of size 20 skips 40.
     */
    public Integer calcOffset() {
        return (pageNo - 1) * pageSize;
    }
}
