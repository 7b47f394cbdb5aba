package net.misara.common.domain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

/**
 * Filters and paging of a transaction list, bound from the request and read by the
 * TransactionOrderMapper queries.
 */
@Data
public class TransactionQueryCondition {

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
    /**
     * Count and amount per currency, plus the overall count under "all", as the count query
     * gives them.
     */
    private Map<String, ?> totalAmount = new HashMap<>();

    private Integer organisationId;
    private String userId;

    private String fuzzyString;
    private String accountCode;
    private String walletId;
    private String orderId;
    private String customerOrderId;
    private String type;
    private String currency;
    private String verifyStatus;
    private BigDecimal amount;
    private String startTime;
    private String endTime;
    /**
     * 1 lists only the transactions that used a coupon.
     */
    private Integer couponUsed;

    private List<String> typeList;
    private List<String> statusList;
    private List<String> currencyList;
    private List<String> paymentMethodList;
    private List<String> accountCodeList;

    /**
     * Set when success is asked for: successful orders, pending withdrawals, direct debits and
     * completed invoices.
     */
    private Boolean querySuccessfulOrders;
    /**
     * Set when pending is asked for: pending orders and invoices that are pending or wait for
     * verification.
     */
    private Boolean queryPendingOrders;

    /**
     * Scopes the query to the organisation, turns blank filters and empty lists into null, takes
     * success and pending out of statusList into their own flags, and works out the page: a
     * missing or non-positive page number becomes 1, a missing or non-positive page size 20.
     */
    public void prepareQueryConditon(Integer organisationId) {
        this.organisationId = organisationId;

        fuzzyString = blankToNull(fuzzyString);
        accountCode = blankToNull(accountCode);
        walletId = blankToNull(walletId);
        orderId = blankToNull(orderId);
        customerOrderId = blankToNull(customerOrderId);
        type = blankToNull(type);
        currency = blankToNull(currency);
        verifyStatus = blankToNull(verifyStatus);
        startTime = blankToNull(startTime);
        endTime = blankToNull(endTime);

        typeList = cleanList(typeList);
        currencyList = cleanList(currencyList);
        paymentMethodList = cleanList(paymentMethodList);
        accountCodeList = cleanList(accountCodeList);

        querySuccessfulOrders = null;
        queryPendingOrders = null;
        List<String> statuses = cleanList(statusList);
        if (statuses != null) {
            List<String> others = new ArrayList<>();
            for (String status : statuses) {
                if (TransactionStatus.success.name().equalsIgnoreCase(status)) {
                    querySuccessfulOrders = true;
                } else if (TransactionStatus.pending.name().equalsIgnoreCase(status)) {
                    queryPendingOrders = true;
                } else {
                    others.add(status);
                }
            }
            statuses = others.isEmpty() ? null : others;
        }
        statusList = statuses;

        if (pageNo == null || pageNo <= 0) {
            pageNo = 1;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        offset = (pageNo - 1) * pageSize;
    }

    /**
     * For a download: one page holding all totalNum rows.
     */
    public void modifyDownloadQueryCondition(int totalNum) {
        pageNo = 1;
        offset = 0;
        pageSize = totalNum;
    }

    private static String blankToNull(String text) {
        return StringUtils.isBlank(text) ? null : text.trim();
    }

    /**
     * The non-blank entries, trimmed; null when none is left.
     */
    private static List<String> cleanList(List<String> list) {
        if (list == null) {
            return null;
        }
        List<String> cleaned = new ArrayList<>();
        for (String item : list) {
            if (StringUtils.isNotBlank(item)) {
                cleaned.add(item.trim());
            }
        }
        return cleaned.isEmpty() ? null : cleaned;
    }
}
