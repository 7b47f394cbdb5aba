package net.misara.merchant.service;

public interface IWalletPayEaseModule {

    /**
     * Links a wallet code to a PayEase number. getPayeaseNoByAccountCode later looks up the PayEase
     * number by walletCode.
     */
    boolean addWalletPayEaseRelation(String walletCode, String payeaseNo);

    boolean updateWalletPayEaseRelation(String walletCode, String payeaseNo);

    String getPayeaseNoByAccountCode(String walletCode);
}
