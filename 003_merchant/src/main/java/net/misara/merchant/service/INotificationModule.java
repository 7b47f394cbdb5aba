package net.misara.merchant.service;

import java.util.List;

import net.misara.merchant.controller.organisation.requestbody.CRequestPushMsgBody;
import net.misara.merchant.model.Notification.NotifyModel;

/**
 * client notify service module
 */
public interface INotificationModule {

    boolean AddADNotify(String user, NotifyType type, ADContent content);

    boolean AddTransNotify(String user, NotifyType type, TransContent content);

    /**
     * This overload takes no notify type: the int is the read state, set on every notification of
     * the user.
     */
    boolean SetNotifyRead(String user, int read);

    boolean SetNotifyRead(String user, NotifyType type, int read);

    /**
     * read is an int flag, the same type as the read field on ADContent and TransContent.
     */
    boolean SetNotifyRead(String user, NotifyType type, int notifyId, int read);

    boolean DeleteNotify(String user, NotifyType type, int notifyId);

    /**
     * get notify list with paging
     * @param userId: user who requested
     * @param type: NOTIFY_SERVICES, NOTIFY_AD_LIST, NOTIFY_TRANS_LIST, NOTIFY_TRANSFER
     * @param start: page start position in notify-type list
     * @param count: request notify count in the list
     * @return
     */
    List<NotifyModel> getNotifyList(String userId, NotifyType type, int start, int count);

    boolean PushNotification(String userId, CRequestPushMsgBody body);

    boolean RegisterDevice(String userId, String deviceToken);

    String GetDeviceToken(String userId);

    enum ServiceType {
        Service_Welcome, Service_Account_Change,
        Service_Withdraw_Report, Service_Invite_New_User,
        Service_Withdraw, Service_Create_Wallet,
        Service_Delete_Bank, Service_Holiday_Notice
    }


    /**
     * Each constant carries an int code, used wherever the type is passed as a plain number.
     */
    enum NotifyType {
        NOTIFY_SERVICES(0), NOTIFY_AD_LIST(1),
        NOTIFY_TRANS_LIST(2), NOTIFY_TRANSFER(3);

        private int code;

        NotifyType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * The code sits on a shared enum constant, so changing it alters what getEnum matches for
         * every caller in the JVM.
         */
        public void setCode(int code) {
            this.code = code;
        }

        /**
         * Scans constants in declaration order and returns the first whose code matches. An
         * unknown code returns null, so callers must check before use.
         */
        public static NotifyType getEnum(int code) {
            NotifyType[] enums = NotifyType.values();
            for (int i = 0, c = NotifyType.values().length; i < c; i++) {
                if (enums[i].getCode() == code) {
                    return enums[i];
                }
            }
            return null;
        }
    }

    /**
     * Plain public-field holder with no validation. time is held as a string.
     */
    class ADContent {
        public String adID;
        public String link_pic;
        public String link_web;
        public int id;
        public String title;
        public String content;
        public String time;
        public int read;
    }

    /**
     * Plain public-field holder. money and time are strings, so nothing here parses or checks
     * them.
     */
    class TransContent {
        public String walletCode;
        public String walletName;
        public String money;
        public String currency;
        public String tranID;
        public String paymentType;
        public String paymentWay;
        public String time;
        public int read;
        public int id;
    }
}
