/*
 * Entry point for sending one bank payout; DirectDebitServiceImpl implements it.
 */
package net.misara.merchant.directdebit;

public interface DirectDebitService {
    /** 银行转账打款 */
    DirectDebitResult pay(DirectDebitRequest directDebitRequest);
}
