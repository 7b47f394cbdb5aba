/*
 * Declares storage for short-lived per-user and per-organisation state: login failure counts,
 * session tokens, reset and activation nonces, generated IDs, money totals, contacts, notification
 * lists, transaction ID mappings, fees and coupon flags. Many entries come as a get and set pair
 * keyed by a user ID, phone, email, nonce or org ID. No increment method is declared, so a counter
 * such as the login failure count is changed by reading it and then writing the new value back.
 */
package net.misara.merchant.service;

import java.util.List;
import java.util.Map;

public interface INoSqlServiceModule {

    int getLoginErrorCount(String loginName);

    int getLoginErrorCountByPhone(String phone);

    /**
     * To count one more failed login, a caller reads getLoginErrorCount and then passes the new
     * value here, for example 2 becomes 3.
     */
    void setLoginErrorCount(String loginName, int count);

    void setLoginErrorCountByPhone(String phone, int count);

    List<String> getUserToken(String userId);

    /**
     * app is a boxed Boolean, so null can be passed as well as true or false.
     */
    int setUserToken(String userId, String userToken, Boolean app);

    int resetUserTokenExpiredTime(String userId, String userToken);

    void resetAllUserTokenExpiredTime(String userId);

    String getResetPwdNonceValue(String nonce);

    /**
     * For password reset the nonce is the key and the email is the value. The activation pair
     * below is the other way round, with the email as the key.
     */
    boolean setResetPwdNonceValue(String nonce, String email);

    String getActivateNonceValue(String email);

    boolean setActivateNonceValue(String email, String nonce);

    void disableUserTokenExpiredNow(String userId);

    String createUserID();

    String createWalletID();

    boolean lockKey(String key);

    String getInvoiceID(Integer orgId);

    String getAutoIncrementOrderID();

    String getAutoDDIncrementOrderID();

    String getUserDeviceToken(String userId);

    void setUserDeviceToken(String userId, String deviceToken);

    String getPhoneCode(String phone);

    void setPhoneCode(String phone, String code);

    /**
     * Total and daily amounts have separate setters, so a caller that records money sent must set
     * each one.
     */
    Long getTotalSendMoney(Integer orgId);

    void setTotalSendMoney(Integer orgId, Long totalSend);

    Long getDailySendMoney(Integer orgId);

    void setDailySendMoney(Integer orgId, Long dailySend);

    Long getTotalPaidMoney(Integer orgId);

    void setTotalPaidMoney(Integer orgId, Long totalPaid);

    Long getDailyPaidMoney(Integer orgId);

    void setDailyPaidMoney(Integer orgId, Long dailyPaid);

    Map<String, String> getContacts(String userId);

    String getContact(String userId, String key);

    void setContact(String userId, String key, String value);

    void remContact(String userId, String key);

    List<String> getUserNotifications(String userId);

    /**
     * The paged overload takes inclusive start and end indexes, not a page number.
     */
    List<String> getUserNotifications(String userId, int nStart, int nEnd);

    List<String> getUserADNotifications(String userId);

    List<String> getUserADNotifications(String userId, int nStart, int nEnd);

    void modifyUserADNotifications(String userId, String adId, String content);

    void addUserNotification(String userId, String notification);

    void addUserADNotification(String userId, String notification);

    void addUserServicesNotification(String userId, String content);

    void addUserTransNotification(String userId, String content);

    Integer GetNotifyCount(String userId);

    void SetNotifyCount(String userId, Integer count);

    String genVirtualGoodsOrderId();

    String genRemittanceOrderId();

    /**
     * Maps a transaction ID to an epay order ID. The remittance methods below have the same save,
     * get and delete shape.
     */
    boolean saveGoodsTxn(String txnId, String epayOrderId);

    String getGoodsTxn(String txnId);

    boolean delGoodsTxn(String txnId);

    boolean saveRemittanceTxn(String txnId, String remittanceId);

    String getRemittanceTxn(String txnId);

    boolean delRemittanceTxn(String txnId);

    /**
     * Fees are plain ints with no currency argument, so NZD and CNY each have their own getter and
     * setter.
     */
    int getRemittanceNZDFee();

    void setRemittanceNZDFee(int fee);

    int getRemittanceCNYFee();

    void setRemittanceCNYFee(int fee);

    /**
     * A coupon take is identified by user, type and take ID together, and removeCouponTakeNew
     * takes the same three keys.
     */
    boolean isCouponTakeNew(String userId, Integer couponType, Integer couponTakeId);

    void removeCouponTakeNew(String userId, Integer couponType, Integer couponTakeId);
}
