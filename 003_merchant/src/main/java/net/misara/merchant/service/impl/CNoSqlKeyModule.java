/*
 * Builds the string keys used to store and look up values in a key-value store. Each method joins
 * a fixed prefix or suffix with its arguments. Two methods also append the current UTC date, so
 * their keys change at UTC midnight. The class holds no state, so calls can happen in any order.
 */
package net.misara.merchant.service.impl;

import net.misara.common.util.UTCTime;
import net.misara.merchant.service.INoSqlKeyModule;

import org.springframework.stereotype.Service;

@Service
public class CNoSqlKeyModule implements INoSqlKeyModule {

    public String getUserTokenKey(String userCode) {
        // String concatenation turns a null argument into the literal text "null" rather than
        // throwing; this holds for every method here.
        return "TokenM_" + userCode;
    }

    public String getUserLoginErrorKey(String emailOrPhone) {
        return "LoginError_" + emailOrPhone;
    }

    public String getResetPwdNonceKey(String nonce) {
        return "ResetPwd_" + nonce;
    }

    public String getNonceKey(String nonce) {
        return "Nonce_" + nonce;
    }

    /**
     * 激活邮件key
     * @param mail
     * @return
     */
    public String getActivateNonceKey(String mail) {
        return "Activate_" + mail;
    }

    public String getTransactionKey(String nonce) {
        return "transaction_" + nonce;
    }

    public String getUserIDKey() {
        return "UserID_Key";
    }

    public String getWalletIDKey() {
        return "WalletID_Key";
    }

    public String getOrgIDKey() {
        return "OrgID_Key";
    }

    public String getRoleIDKey() {
        return "RoleID_Key";
    }

    public String getInvoiceIDKey(Integer orgId) {
        return "InvoiceID_" + orgId;
    }

    /**
     * daily key.
     * @return
     */
    public String getOrderIDKey() {
        // The key takes the current UTC date as yyyyMMdd, so a new key starts each UTC day
        // whatever the server's time zone.
        return "OrderID_" + UTCTime.getUTCTime("UTC", "yyyyMMdd");
    }

    /**
     * 手机设备reg key.
     * @return
     */
    public String getUserDeviceTokenKey() {
        return "UserToken";
    }

    /**
     * user notification
     * @return
     */
    public String getUserNotificationKey(String userID) {
        // Unlike most keys here, the identifier comes first and a suffix marks the kind of
        // notification.
        return  userID + "_NotifyKey";
    }

    /**
     * user notification
     * @return
     */
    public String getUserADNotificationKey(String userCode) {
        return  userCode + "_ADKey";
    }

    public String getUserServicesNotificationKey(String userID) {
        return  userID + "_ServicesKey";
    }

    public String getUserTransNotificationKey(String userID) {
        return  userID + "_TransKey";
    }

    public String getNotifyCountKey() {
        return "NotifyCountKey";
    }

    /**
     * 得到今天的key
     * @param prefix
     * @return
     */
    public String getKeyOfToday(String prefix) {
        // No separator is added between the prefix and the eight-digit date, so callers wanting
        // one must end the prefix with it.
        return  prefix + UTCTime.getUTCTime("UTC", "yyyyMMdd");
    }

    /**
     * no sql key of a payment transaction
     * @param txnId
     * @return
     */
    public String getGoodsTxnKey(String txnId) {
        return "EPAY_TXN_" + txnId;
    }

    /**
     * no sql key of a remittance transaction
     * @param txnId
     * @return
     */
    public String getRemittanceTxnKey(String txnId) {
        return "RMT_TXN_" + txnId;
    }

    /**
     * key of a newly taken coupon
     * @param userId
     * @param couponType
     * @param couponTakeId
     * @return
     */
    public String getNewCouponTakeKey(String userId, Integer couponType, String couponTakeId) {
        // The parts are joined in a fixed order with underscores and end in "_NEW", so the same
        // three arguments always give the same key.
        return "APP_COUPON_TAKE_" + userId + "_" + couponType + "_" + couponTakeId +  "_NEW";
    }
}
