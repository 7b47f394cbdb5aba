package net.misara.merchant.service;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.StoreInfo;
import net.misara.merchant.model.AccountOrganisationUser;

/**
 * Account Info
 *
 */
public interface IAccountModule {

    /**
     * Get OrgId and UserId Map with Account
     * @param userCode
     * @param accountCode
     * @return
     */
    AccountOrganisationUser getOrgAccount(String userCode,String accountCode);

    /**
     * Get SubMchId By account
     * @param account
     * @return
     */
    String getSubMccIdByAccount(String account);

    /**
     * Get Mch Currency Mapped with account
     * @param account
     * @return
     */
    CurrencyType getCurrencyByAccount(String account);

    /**
     * Get Mcc code mapped with account
     * @param account
     * @return
     */
    String getMccCodeByAccount(String account);

    /**
     * Get SubAPPId with account.
     * @param account
     * @return
     */
    String getSubAppidByAccount(String account);

    /**
     * Get StoreId which Mapped with account
     * @param account
     * @return
     */
    String getStoreIDByAccount(String account);

    /**
     * Get StoreInfo Mapped with account
     * @param account
     * @return
     */
    StoreInfo getStoreInfoByAccount(String account);

    /**
     * Check User bind To the Wallet and Wallet is Enabled.
     * @param userCode
     * @param accountCode
     * @return
     */
    boolean isUserBindToEnableWallet(String userCode, String accountCode);

    /**
     * Check User bind To the Wallet.
     * @param userCode
     * @param accountCode
     * @return
     */
    boolean isUserBindToWallet(String userCode, String accountCode);
}
