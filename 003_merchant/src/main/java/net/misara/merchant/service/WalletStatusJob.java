/*
 * Disables or enables a wallet by id; only enabling returns a boolean result.
 */
package net.misara.merchant.service;

public interface WalletStatusJob {
    void disableWallet(final String walletId);
    boolean enableWallet(final String walletId);   
}
