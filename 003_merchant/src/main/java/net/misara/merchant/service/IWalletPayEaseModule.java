package net.misara.merchant.service;

public interface IWalletPayEaseModule {

    /**
     * Links two codes. getPayeaseNoByAccountCode later looks up the PayEase number by unid.
     */
    boolean addWalletPayEaseRelation(String code, String code2);

    boolean updateWalletPayEaseRelation(String unid, String payeaseNo);

    String getPayeaseNoByAccountCode(String unid);
}
