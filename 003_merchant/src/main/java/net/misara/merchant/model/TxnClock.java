/*
 * Pairs a clock type with a transaction date; only the builder or the all-args constructor can
 * create it.
 */
package net.misara.merchant.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;
import net.misara.merchant.common.domain.TxnClockType;

@Data
@Builder
@ToString
@AllArgsConstructor
public class TxnClock {

    TxnClockType clockType;
    Date transactionDate;
}
