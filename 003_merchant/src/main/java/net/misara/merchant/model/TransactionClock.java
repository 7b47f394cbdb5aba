/*
 * Groups a clock type with two Date fields, visible only within this package.
 */
package net.misara.merchant.model;

import java.util.Date;

import net.misara.merchant.common.domain.TxnClockType;

public class TransactionClock {
    TxnClockType clockType;
    Date transactionId;
    Date transactionDate;
}
