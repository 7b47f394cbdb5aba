package net.misara.common.model;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Holds a single query result value as a string, a long or a decimal.
 */
@Data
public class ComprehensiveQueryResult {
    /**
     * All three fields are boxed, so any value never set reads as null.
     */
    String stringValue;
    Long longValue;
    BigDecimal bigDecimalValue;
}
