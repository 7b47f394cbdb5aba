/*
 * Carries one organisation's reward summary for a month as a serializable Lombok bean, with
 * builder, both constructors and generated accessors.
 */
package net.misara.merchant.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransactionFeeRewardReport implements Serializable {
    private Integer id;
    private Integer organisationId;
    private String rewardMonth;
    /**
     * BigDecimal keeps these sums exact, unlike floating point.
     */
    private BigDecimal summaryAmount;
    private Integer summaryCount;
    /**
     * Wallets are held as one String, not as a collection.
     */
    private String walletList;
    private BigDecimal rewardAmount;
    private String rewardTransactionId;
    private String createdAt;
    private String updatedAt;
}
