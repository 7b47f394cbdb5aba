/*
 * Serializable Lombok data holder for one fee tier detail: a rate, an amount, a transaction count
 * and an integer relation, created through the builder or either constructor.
 */
package net.misara.merchant.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class TransactionFeeTierRuleDetail implements Serializable {
    private BigDecimal rate;
    private BigDecimal amount;
    private Integer countTransaction;
    private Integer relation;
}
