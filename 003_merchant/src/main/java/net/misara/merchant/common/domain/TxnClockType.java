/*
 * Three transaction clock modes: batch, online and test.
 */
package net.misara.merchant.common.domain;

public enum TxnClockType {

    BATCH, ONLINE, TEST

}
