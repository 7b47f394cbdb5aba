package net.misara.merchant.service;

/**
 * Each getter returns a key name for the NoSQL store.
 */
public interface INoSqlKeyModule {
    public String getUserTokenKey(String userId);

    public String getUserLoginErrorKey(String emailOrPhone);

    public String getResetPwdNonceKey(String nonce);

    public String getActivateNonceKey(String mail);

    public String getNonceKey(String nonce);

    public String getTransactionKey(String nonce);

    /**
     * These getters take no argument, so their key cannot vary by user or entity.
     */
    public String getUserIDKey();

    public String getWalletIDKey();

    public String getOrgIDKey();

    public String getRoleIDKey();

    /**
     * Unlike the other id keys, the invoice id key is scoped per organisation.
     */
    public String getInvoiceIDKey(Integer organisationId);

    public String getOrderIDKey();

    public String getUserDeviceTokenKey();

    /**
     * The notification keys are per user id, while getNotifyCountKey takes none.
     */
    public String getUserNotificationKey(String userId);
    public String getUserADNotificationKey(String userId);
    public String getUserServicesNotificationKey(String userId);
    public String getUserTransNotificationKey(String userId);
    public String getNotifyCountKey();

    /**
     * Takes a key prefix rather than an id, unlike the other getters.
     */
    public String getKeyOfToday(String prefix);

    /**
     * Get key used to store order txn.
     * 
     * @param orderId
     * @return
     */
    public String getGoodsTxnKey(String orderId);

    /**
     * Get key used to store order txn.
     * 
     * @param orderId
     * @return
     */
    public String getRemittanceTxnKey(String orderId);

    /**
     * Get key used to store whether a coupon has been taken by a user or not (for new coupon)
     * 
     * @param userId
     * @param couponType
     * @param couponTakeId
     * @return
     */
    public String getNewCouponTakeKey(String userId, Integer couponType, String couponTakeId);

}
