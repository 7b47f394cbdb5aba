package net.misara.common.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

/**
 * Filters and paging of an invoice or invoice draft list. The request gives walletIds and
 * statuses as comma-separated text; prepareQueryConditon turns them into the lists the SQL reads.
 */
@Data
public class InvoiceQueryCondition {

    private static final int DEFAULT_PAGE_SIZE = 20;

    private Integer pageNo;
    private Integer pageSize;
    /**
     * Total rows of the query; a client that already has it sends it back to skip the count.
     */
    private Integer totalNum;
    /**
     * Rows skipped before this page, e.g. page 3 of size 20 skips 40.
     */
    private Integer offset;

    private String fuzzyString;
    private String walletIds;
    private List<String> walletIdList;
    private String statuses;
    private List<Integer> statusList;
    private String startTime;
    private String endTime;

    private Integer orgId;
    private String userId;
    /**
     * Non-null once prepared; the SQL then keeps the invoices of the wallets bound to userId.
     */
    private Boolean queryAsAdmin;

    /**
     * Scopes the query to the organisation and the user's wallets, turns blank filters into null,
     * splits walletIds and statuses, and works out the page: a missing or non-positive page
     * number becomes 1, a missing or non-positive page size becomes 20.
     */
    public void prepareQueryConditon(int orgId, String userId, boolean isAdmin) {
        this.orgId = orgId;
        this.userId = userId;
        this.queryAsAdmin = isAdmin;

        fuzzyString = StringUtils.isBlank(fuzzyString) ? null : fuzzyString.trim();
        startTime = StringUtils.isBlank(startTime) ? null : startTime;
        endTime = StringUtils.isBlank(endTime) ? null : endTime;

        walletIdList = null;
        List<String> wallets = splitText(walletIds);
        if (!wallets.isEmpty()) {
            walletIdList = wallets;
        }

        statusList = null;
        List<String> statusTexts = splitText(statuses);
        if (statusTexts.isEmpty()) {
            statuses = null;
        } else {
            statusList = new ArrayList<>();
            for (String status : statusTexts) {
                statusList.add(Integer.valueOf(status));
            }
        }

        if (pageNo == null || pageNo <= 0) {
            pageNo = 1;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        offset = (pageNo - 1) * pageSize;
    }

    /**
     * The non-blank parts of a comma-separated text, trimmed; empty for null.
     */
    private static List<String> splitText(String text) {
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotBlank(text)) {
            for (String part : text.split(",")) {
                if (StringUtils.isNotBlank(part)) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }
}
