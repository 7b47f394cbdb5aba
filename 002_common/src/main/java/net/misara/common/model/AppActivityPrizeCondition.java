/*
 * Serializable record of a weighted condition on a prize, bounded by an amount range and a time
 * window.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppActivityPrizeCondition implements Serializable {

    Integer id;
    Integer prizeId;
    Integer weight;
    BigDecimal minAmount;
    BigDecimal maxAmount;

    /**
     * validTo is declared before validFrom, so the generated all-args constructor takes the end
     * time before the start time.
     */
    DateTime validTo;
    DateTime validFrom;

    DateTime createdOn;
    DateTime modifiedOn;
}
