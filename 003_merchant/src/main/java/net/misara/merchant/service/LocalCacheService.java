package net.misara.merchant.service;

/**
 * Cached lookups plus app release info. The plain, IOS, Google and Daigou groups each expose a
 * version, an address and a version description.
 */
public interface LocalCacheService {

    /**
     * Fetch the account name from user wallet by account code.
     */
    String getAccountNameByCode(String accountCode);

    /**
     * Get the user name by user id
     */
    String getUserNameById(String userId);

    String getVersion();

    String getAddress();

    String getVersionDesc();

    String getIOSVersion();

    String getIOSAddress();

    String getIOSVersionDesc();

    String getGoogleVersion();

    String getGoogleAddress();

    String getGoogleVersionDesc();

    String getDaigouVersion();

    String getDaigouAddress();

    String getDaigouVersionDesc();

    String getDaigouIOSVersion();

    String getDaigouIOSAddress();

    String getDaigouIOSVersionDesc();

    String getDaigouGoogleVersion();

    String getDaigouGoogleAddress();

    String getDaigouGoogleVersionDesc();

}
