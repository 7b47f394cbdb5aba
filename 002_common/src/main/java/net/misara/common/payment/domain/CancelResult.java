/*
 * Lists the four outcomes a cancel call can report.
 */
package net.misara.common.payment.domain;

public enum CancelResult {

    success,
    fail,
    transaction_completed,
    transaction_failed;
}
