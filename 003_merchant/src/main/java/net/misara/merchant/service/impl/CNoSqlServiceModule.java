/*
 * Keeps short-lived and counter-based state for the merchant service in a key-value store: login
 * error counts, session tokens, nonces, generated IDs, money totals, notifications, transaction
 * links, fees and locks. Most methods get a key name from noSqlKeyModule and then make one or two
 * noSqlModule calls on it. A few methods build keys by joining strings, or use fixed key names.
 * Contacts are the exception: they are read and written through ContactMapper instead. Session
 * tokens use two layers: a per-user hash maps a random guid to the token, and each guid is its own
 * key whose expiry decides whether that token is still live.
 */
package net.misara.merchant.service.impl;

import io.vavr.Tuple;
import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import net.misara.common.model.ContactInfo;
import net.misara.common.util.BasicUUID;
import net.misara.common.util.UTCTime;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.repository.ContactMapper;
import net.misara.merchant.service.INoSqlKeyModule;
import net.misara.merchant.service.INoSqlModule;
import net.misara.merchant.service.INoSqlServiceModule;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CNoSqlServiceModule implements INoSqlServiceModule {
    private static final Logger log = LoggerFactory.getLogger(CNoSqlServiceModule.class);

    /**
     * Supplies nearly every key name used here; the phone-code, money and fee methods add suffixes
     * or fixed names of their own.
     */
    @Autowired
    INoSqlKeyModule noSqlKeyModule;

    @Autowired
    INoSqlModule noSqlModule;

    @Autowired
    ContactMapper contactMapper;

    /**
     * The lifetimes below are counted in seconds, as the 24*3600 and 5*60 arithmetic shows, and
     * are passed straight to expireKey.
     */
    final int NONCE_LIFE_TIME = 24*3600; // life time set to one day
    final int TOKEN_LIFE_TIME = 24*3600; // life time set to one day;
    final int PHONE_CODE_LIFE_TIME = 5*60; // life time set to 5 minute;
    final int REMITTANCE_FEE_LIFE_TIME = 10*60; // life time set to 10 minute;

    @Override
    public int getLoginErrorCount(String email) {
        // Email and phone both go through getUserLoginErrorKey, so they share one key namespace
        // with no prefix to tell them apart.
        String key = this.noSqlKeyModule.getUserLoginErrorKey(email);
        String value = this.noSqlModule.getValue(key);

        // A missing, blank or non-numeric stored value all count as zero errors, so a corrupt
        // entry resets the count instead of throwing.
        if (StringUtils.isNotBlank(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    @Override
    public int getLoginErrorCountByPhone(String phone) {
        String key = this.noSqlKeyModule.getUserLoginErrorKey(phone);
        String value = this.noSqlModule.getValue(key);

        if (StringUtils.isNotBlank(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    @Override
    public void setLoginErrorCount(String email, int count) {
        // Writes the count as given, with no expiry, so the count stays until it is overwritten.
        String key = this.noSqlKeyModule.getUserLoginErrorKey(email);
        this.noSqlModule.setValue(key, String.valueOf(count));
    }

    @Override
    public void setLoginErrorCountByPhone(String phone, int count) {
        String key = this.noSqlKeyModule.getUserLoginErrorKey(phone);
        this.noSqlModule.setValue(key, String.valueOf(count));
    }

    @Override
    public List<String> getUserToken(String userCode) {
        List<String> tokenList = new ArrayList<String>();
        String key = this.noSqlKeyModule.getUserTokenKey(userCode);
        // The hash maps guid to token; a guid key that has expired leaves a stale hash entry
        // behind, which the existence check below filters out.
        Map<String, String> hValueList = this.noSqlModule.hGetAll(key);

        if(hValueList != null){
            for(Map.Entry<String, String> entry : hValueList.entrySet()){
                // Only tokens whose guid key still exists are returned, so an expired session
                // drops out even though its hash entry stays.
                if(this.noSqlModule.existsKey(entry.getKey())){
                    tokenList.add(entry.getValue());
                }
            }
        }

        return tokenList;
    }

    @Override
    public int setUserToken(String userCode, String token, Boolean app) {
        int sec = TOKEN_LIFE_TIME;
        String keyName = this.noSqlKeyModule.getUserTokenKey(userCode);
        // The fresh guid becomes both a standalone key carrying the lifetime and the hash field
        // holding the token.
        String guid = BasicUUID.getUUID();
        if(app){
            // The stored "1" or "0" records whether this is an app session;
            // resetUserTokenExpiredTime reads this flag to pick the lifetime again.
            this.noSqlModule.setValue(guid, "1");
            // For app sessions the lifetime is 86400*2*24*30 = 124,416,000 seconds, which still
            // fits in an int. The returned value is whichever lifetime was applied.
            sec = sec * 2 * 24 * 30;
            this.noSqlModule.expireKey(guid, sec);
        } else {
            this.noSqlModule.setValue(guid, "0");
            this.noSqlModule.expireKey(guid, sec);
        }
        this.noSqlModule.hSet(keyName, guid, token);
        log.info(LogBuilder.buildLogInfo(userCode, "TokenKeyName ", keyName, "***"));
        return sec;
    }

    @Override
    public int resetUserTokenExpiredTime(String userCode, String token) {
        int sec = TOKEN_LIFE_TIME;
        String key = this.noSqlKeyModule.getUserTokenKey(userCode);
        Map<String, String> hValueList = this.noSqlModule.hGetAll(key);

        // Every entry whose value equals the token gets its guid key's expiry renewed. If no entry
        // matches, nothing is renewed and the default TOKEN_LIFE_TIME is still returned.
        for(Map.Entry<String, String> entry : hValueList.entrySet()){
            if(entry.getValue().equals(token)){
                // A guid key that has already expired returns no "1", so it is renewed for the
                // short lifetime on this branch.
                if("1".equals(this.noSqlModule.getValue(entry.getKey()))){
                    sec = TOKEN_LIFE_TIME * 2 * 24 * 30;
                    this.noSqlModule.expireKey(entry.getKey(), sec);
                } else {
                    sec = TOKEN_LIFE_TIME;
                    this.noSqlModule.expireKey(entry.getKey(), sec);
                }
            }
        }

        return sec;
    }

    @Override
    public void resetAllUserTokenExpiredTime(String userCode) {
        String key = this.noSqlKeyModule.getUserTokenKey(userCode);
        Map<String, String> hValueList = this.noSqlModule.hGetAll(key);

        // The hash must be read before it is deleted, because the guid keys can only be found
        // through it. Each guid key is removed first, and then the hash itself.
        for(Map.Entry<String, String> entry : hValueList.entrySet()){
            this.noSqlModule.delKey(entry.getKey());
        }
        this.noSqlModule.delKey(key);
    }

    @Override
    public void disableUserTokenExpiredNow(String userCode) {
        String key = this.noSqlKeyModule.getUserTokenKey(userCode);
        // Only the hash is deleted. The guid keys stay until they expire, but getUserToken can no
        // longer reach them, so every token of the user disappears at once.
        this.noSqlModule.delKey(key);
    }


    @Override
    public String getResetPwdNonceValue(String nonce) {
        // Reset nonces are keyed by the nonce and hold the email, which is the reverse of the
        // activation nonces below.
        String key = this.noSqlKeyModule.getResetPwdNonceKey(nonce);
        return this.noSqlModule.getValue(key);
    }

    @Override
    public boolean setResetPwdNonceValue(String nonce, String email) {
        String key = this.noSqlKeyModule.getResetPwdNonceKey(nonce);
        this.noSqlModule.setValue(key, email);
        return this.noSqlModule.expireKey(key, NONCE_LIFE_TIME);
    }

    @Override
    public String getActivateNonceValue(String email) {
        String key = this.noSqlKeyModule.getActivateNonceKey(email);
        return this.noSqlModule.getValue(key);
    }

    @Override
    public boolean setActivateNonceValue(String email, String nonce) {
        // Activation is keyed by email, so a new nonce overwrites the previous one for the same
        // address and restarts its one-day expiry.
        String key = this.noSqlKeyModule.getActivateNonceKey(email);
        this.noSqlModule.setValue(key, nonce);
        return this.noSqlModule.expireKey(key, NONCE_LIFE_TIME);
    }

    @Override
    public String createUserID() {
        String key = this.noSqlKeyModule.getUserIDKey();
        long ret = this.noSqlModule.incr(key);
        // The counter is zero-padded to at least nine digits: 42 becomes "U000000042". Past
        // 999999999 the number just grows longer, because %09d sets only a minimum width.
        return "U" + String.format("%09d", ret);
    }

    @Override
    public String createWalletID() {
        String key = this.noSqlKeyModule.getWalletIDKey();
        long ret = this.noSqlModule.incr(key);
        return "W" + String.format("%09d", ret);
    }

    @Override
    public String getInvoiceID(Integer orgId) {
        long ret = this.noSqlModule.incr(this.noSqlKeyModule.getInvoiceIDKey(orgId));
        // The org id is prefixed without a separator: org 7 with counter 15 gives "7000015".
        return orgId + String.format("%06d", ret);
    }

    @Override
    public String getAutoIncrementOrderID(){
        String key = this.noSqlKeyModule.getOrderIDKey();
        long ret = this.noSqlModule.incr(key);
        // The expiry is set only when the increment created the counter (ret == 1), so the
        // sequence lives 86400 seconds from its first use and then restarts at 1.
        if(ret == 1)
            this.noSqlModule.expireKey(key, 86400);
        return  String.format("%08d", ret);
    }

    @Override
    public String getAutoDDIncrementOrderID() {
        String key = this.noSqlKeyModule.getOrderIDKey();
        // This uses the same key as getAutoIncrementOrderID, so both methods draw numbers from one
        // shared sequence.
        long ret = this.noSqlModule.incr(key);
        if(ret == 1)
            this.noSqlModule.expireKey(key, 86400);
        return  String.format("%08d", ret);
    }

    @Override
    public String getUserDeviceToken(String userCode) {
        // One hash holds every user's device token, with the user code as the field.
        String key = this.noSqlKeyModule.getUserDeviceTokenKey();
        return this.noSqlModule.hGet(key, userCode);
    }

    @Override
    public void setUserDeviceToken(String userCode, String token) {
        String key = this.noSqlKeyModule.getUserDeviceTokenKey();
        this.noSqlModule.hSet(key, userCode, token);
    }


    @Override
    public String getPhoneCode(String user) {
        // The key is built by appending "_phone_" and the user to the user-ID counter key, so the
        // code and the counter live under related names.
        String key = this.noSqlKeyModule.getUserIDKey() + "_phone_" + user;
        return this.noSqlModule.getValue(key);
    }

    @Override
    public void setPhoneCode(String user, String code){
        String key = this.noSqlKeyModule.getUserIDKey() + "_phone_" + user;
        this.noSqlModule.setValue(key, code);
        // Each set rewrites the code and restarts its five-minute window.
        this.noSqlModule.expireKey(key, PHONE_CODE_LIFE_TIME);//5 minites to expire
    }

    @Override
    public Long getTotalSendMoney(Integer orgId) {
        // No underscore separates the suffix from the org id here, unlike the other money keys, so
        // a key for this total must be built exactly this way to match.
        String key = this.noSqlKeyModule.getOrgIDKey() + "_permi_total_send" + orgId.toString();
        String value = this.noSqlModule.getValue(key);
        if(StringUtils.isNotBlank(value)) {
            // Unlike the login counts, a non-numeric stored value is not caught here, so
            // Long.parseLong throws.
            return Long.parseLong(value);
        }
        return 0L;
    }

    @Override
    public void setTotalSendMoney(Integer orgId, Long money){
        String key = this.noSqlKeyModule.getOrgIDKey() + "_permi_total_send" + orgId.toString();
        log.info(orgId + " TotalSendMoney " + money);
        this.noSqlModule.setValue(key,  money.toString());
    }

    @Override
    public Long getDailySendMoney(Integer orgId){
        String strTime = UTCTime.getUTCTime("yyyy-MM-dd");
        // The UTC date is part of the key, so after each UTC day boundary the key changes and the
        // daily total reads as 0 again. These keys get no expiry here.
        String key = this.noSqlKeyModule.getOrgIDKey() + "_permi_daily_send_" + strTime + orgId.toString();
        String value = this.noSqlModule.getValue(key);
        if(StringUtils.isNotBlank(value)) {
            return Long.parseLong(value);
        }
        return 0L;
    }

    @Override
    public void setDailySendMoney(Integer orgId, Long money) {
        String strTime = UTCTime.getUTCTime("yyyy-MM-dd");
        String key = this.noSqlKeyModule.getOrgIDKey() + "_permi_daily_send_" + strTime + orgId.toString();
        log.info(orgId + " DailySendMoney " + money);
        this.noSqlModule.setValue(key,  money.toString());
    }

    @Override
    public Long getTotalPaidMoney(Integer orgId){
        String key = this.noSqlKeyModule.getOrgIDKey() + "_permi_total_paid_" + orgId.toString();
        String value = this.noSqlModule.getValue(key);
        if(StringUtils.isNotBlank(value)) {
            return Long.parseLong(value);
        }
        return 0L;
    }

    @Override
    public void setTotalPaidMoney(Integer orgId, Long money){
        String key = this.noSqlKeyModule.getOrgIDKey() + "_permi_total_paid_" + orgId.toString();
        log.info(orgId + " TotalPaidMoney " + money);
        this.noSqlModule.setValue(key,  money.toString());
    }

    @Override
    public Long getDailyPaidMoney(Integer orgId){
        String strTime = UTCTime.getUTCTime("yyyy-MM-dd");
        String key = this.noSqlKeyModule.getOrgIDKey() + "_permi_daily_paid_" + strTime + orgId.toString();
        String value = this.noSqlModule.getValue(key);
        if(StringUtils.isNotBlank(value)) {
            return Long.parseLong(value);
        }
        return 0L;
    }

    @Override
    public void setDailyPaidMoney(Integer orgId, Long money){
        String strTime = UTCTime.getUTCTime("yyyy-MM-dd");
        String key = this.noSqlKeyModule.getOrgIDKey() + "_permi_daily_paid_" + strTime + orgId.toString();
        log.info(orgId + " DailyPaidMoney " + money);
        this.noSqlModule.setValue(key,  money.toString());
    }

    @Override
    public Map<String, String> getContacts(String userCode){
        // Builds a map from account code to contact text out of every contact row the mapper
        // returns for the user.
        return io.vavr.collection.List.ofAll(this.contactMapper
                .getAllContacts(userCode))
                .toMap(it -> Tuple.of(it.getAccountCode(), it.getContactInfo()))
                .toJavaMap();
    }

    @Override
    public String getContact(String userCode, String key){
        // Returns null when the mapper finds no row.
        return Option.of(this.contactMapper.getOneContact(userCode, key))
                .map(ContactInfo::getContactInfo)
                .getOrNull();
    }

    @Override
    public void setContact(String userCode, String key, String value){
        // Deleting before saving keeps at most one row per user and key on this path, so a set
        // acts as an upsert.
        contactMapper.deleteContact(userCode, key);
        contactMapper.saveContact(userCode, key, value);
    }

    @Override
    public void remContact(String userCode, String key){
        contactMapper.deleteContact(userCode, key);
    }

    @Override
    public List<String> getUserNotifications(String userCode){
        String key = this.noSqlKeyModule.getUserNotificationKey(userCode);
        return this.noSqlModule.lAll(key);
    }

    @Override
    public List<String> getUserNotifications(String userCode, int nStart, int nEnd){
        String key = this.noSqlKeyModule.getUserNotificationKey(userCode);
        return this.noSqlModule.lRange(key, nStart, nEnd);
    }

    @Override
    public List<String> getUserADNotifications(String userCode){
        String key = this.noSqlKeyModule.getUserADNotificationKey(userCode);
        return this.noSqlModule.lAll(key);
    }

    @Override
    public List<String> getUserADNotifications(String userCode, int nStart, int nEnd){
        String key = this.noSqlKeyModule.getUserADNotificationKey(userCode);
        return this.noSqlModule.lRange(key, nStart, nEnd);
    }

    @Override
    public void modifyUserADNotifications(String userCode, String index, String notify){
        //to be supported
    }

    @Override
    public boolean lockKey(String key) {
        // setNX returns a positive count only when the key did not exist, so only one caller gets
        // true until the key is removed or expires.
        Long n = this.noSqlModule.setNX(key, "");
        if (n > 0L) {
            // The 20-second expiry makes the lock release itself if the holder never deletes the
            // key.
            this.noSqlModule.expireKey(key, 20);
            return true;
        }
        return false;
    }

    @Override
    public void addUserNotification(String userCode, String notify){
        String key = this.noSqlKeyModule.getUserNotificationKey(userCode);
        // rPush appends, so notifications keep their arrival order at the tail of the list.
        this.noSqlModule.rPush(key, notify);
    }

    @Override
    public void addUserADNotification(String userCode, String notify){
        String key = this.noSqlKeyModule.getUserADNotificationKey(userCode);
        this.noSqlModule.rPush(key, notify);
    }

    @Override
    public void addUserServicesNotification(String userCode, String notify){
        String key = this.noSqlKeyModule.getUserServicesNotificationKey(userCode);
        this.noSqlModule.rPush(key, notify);
    }

    @Override
    public void addUserTransNotification(String userCode, String notify){
        String key = this.noSqlKeyModule.getUserTransNotificationKey(userCode);
        this.noSqlModule.rPush(key, notify);
    }

    @Override
    public Integer GetNotifyCount(String user) {
        String key = this.noSqlKeyModule.getNotifyCountKey();
        String strValue = this.noSqlModule.hGet(key, user);
        // A blank or missing hash field means no notifications are counted yet. A non-numeric
        // value would make Integer.parseInt throw.
        if(StringUtil.isBlank(strValue)){
            return 0;
        } else {
            return Integer.parseInt(strValue);
        }
    }

    @Override
    public void SetNotifyCount(String user, Integer count) {
        String key = this.noSqlKeyModule.getNotifyCountKey();
        this.noSqlModule.hSet(key, user, count.toString());
    }

    @Override
    public String genVirtualGoodsOrderId(){
        /*
            generate order id here
         */
        String key = this.noSqlKeyModule.getKeyOfToday("VG_TODAY_");
        // The counter key comes from getKeyOfToday. The expiry is set only on the first increment,
        // so it bounds how long the count survives, and a new key restarts the count at 1.
        long ret = this.noSqlModule.incr(key);
        if(ret == 1)
            this.noSqlModule.expireKey(key, 86400);
        // The result is "VG", the UTC date as yyyyMMdd, and the counter padded to eight digits; a
        // counter of 3 ends in "00000003".
        return "VG" + UTCTime.getUTCTime("UTC", "yyyyMMdd") + String.format("%08d", ret);
    }

    @Override
    public String genRemittanceOrderId(){
        String key = this.noSqlKeyModule.getKeyOfToday("RMT_TODAY_");
        long ret = this.noSqlModule.incr(key);
        if(ret == 1)
            this.noSqlModule.expireKey(key, 86400);
        // Same layout as the virtual-goods id without the "VG" prefix, drawn from its own
        // "RMT_TODAY_" counter.
        return UTCTime.getUTCTime("UTC", "yyyyMMdd") + String.format("%08d", ret);
    }

    @Override
    public boolean saveGoodsTxn(String txnId, String epayOrderId) {
        String key = this.noSqlKeyModule.getGoodsTxnKey(txnId);
        // The 7200-second expiry is applied only when setValue reports success, and that result is
        // passed on to the caller.
        if (this.noSqlModule.setValue(key, epayOrderId)) {
            this.noSqlModule.expireKey(key, 120*60);
            return true;
        }
        return false;
    }

    @Override
    public String getGoodsTxn(String txnId) {
        String key = this.noSqlKeyModule.getGoodsTxnKey(txnId);
        return this.noSqlModule.getValue(key);
    }

    @Override
    public boolean delGoodsTxn(String txnId) {
        // Returns whatever delKey reports, letting callers tell whether a link existed.
        return this.noSqlModule.delKey(this.noSqlKeyModule.getGoodsTxnKey(txnId));
    }

    @Override
    public boolean saveRemittanceTxn(String txnId, String remittanceId) {
        String key = this.noSqlKeyModule.getRemittanceTxnKey(txnId);
        if (this.noSqlModule.setValue(key, remittanceId)) {
            this.noSqlModule.expireKey(key, 120*60);
            return true;
        }
        return false;
    }

    @Override
    public String getRemittanceTxn(String txnId) {
        String key = this.noSqlKeyModule.getRemittanceTxnKey(txnId);
        return this.noSqlModule.getValue(key);
    }

    @Override
    public boolean delRemittanceTxn(String txnId) {
        return this.noSqlModule.delKey(this.noSqlKeyModule.getRemittanceTxnKey(txnId));
    }

    @Override
    public int getRemittanceNZDFee() {
        // The fee uses a fixed global key, so a single value serves every caller. Once its
        // ten-minute expiry passes, the read finds null and returns 0.
        String val = this.noSqlModule.getValue("REMITTANCE_NZD_FEE");
        return val == null ? 0 : Integer.parseInt(val);
    }

    @Override
    public void setRemittanceNZDFee(int fee) {
        this.noSqlModule.setValue("REMITTANCE_NZD_FEE", String.valueOf(fee));
        // Every set restarts the ten-minute window, so the fee stays only as long as someone keeps
        // refreshing it.
        this.noSqlModule.expireKey("REMITTANCE_NZD_FEE", REMITTANCE_FEE_LIFE_TIME);
    }

    @Override
    public int getRemittanceCNYFee() {
        String val = this.noSqlModule.getValue("REMITTANCE_CNY_FEE");
        return val == null ? 0 : Integer.parseInt(val);
    }

    @Override
    public void setRemittanceCNYFee(int fee) {
        this.noSqlModule.setValue("REMITTANCE_CNY_FEE", String.valueOf(fee));
        this.noSqlModule.expireKey("REMITTANCE_CNY_FEE", REMITTANCE_FEE_LIFE_TIME);
    }

    @Override
    public boolean isCouponTakeNew(String userId, Integer couponType, Integer couponTakeId) {
        String redisCouponTakeNewKey = noSqlKeyModule.getNewCouponTakeKey(userId, couponType, String.valueOf(couponTakeId));
        String value = this.noSqlModule.getValue(redisCouponTakeNewKey);
        // Any non-blank stored value counts as "new"; the value itself is never inspected.
        return StringUtils.isNotBlank(value);
    }

    @Override
    public void removeCouponTakeNew(String userId, Integer couponType, Integer couponTakeId) {
        String redisCouponTakeNewKey = noSqlKeyModule.getNewCouponTakeKey(userId, couponType, String.valueOf(couponTakeId));
        // Deleting the key is what clears the flag, so the next isCouponTakeNew returns false.
        this.noSqlModule.delKey(redisCouponTakeNewKey);
    }
}
