/*
 * Outcome of a payout: the approval flag and the id of the stored row, if one was stored.
 */
package net.misara.merchant.directdebit;

import lombok.Data;

@Data
public class DirectDebitResult {
    
    /** 是否bambora有处理成功 */
    private Boolean approved;
    
    /** DB数据主键*/
    private Integer directDebitId;
}
