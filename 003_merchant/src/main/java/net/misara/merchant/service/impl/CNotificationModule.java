/*
 * Keeps per-user notification records and pushes mobile alerts for them through an HTTP relay at
 * the configured inner.apns URL. AddTransNotify is the main path. It raises the user's unread
 * count in the NoSQL store, reads the stored device registration, and picks a message form by
 * platform, client version and notification type. It then posts the message through APS or APSNew
 * and saves the content as JSON through NotificationMapper. APS and APSNew differ only in the
 * alert: plain text, or a localisation key with arguments, serialised by Gson from the APNS and
 * APNSNew holders. The list, read and delete methods pass straight to the mapper, and
 * RegisterDevice and GetDeviceToken share the token string that AddTransNotify reads.
 */
package net.misara.merchant.service.impl;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import jodd.util.StringUtil;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.MerchantType;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.controller.organisation.requestbody.CRequestPushMsgBody;
import net.misara.merchant.controller.organisation.requestbody.CRequestRegisterDeviceBody;
import net.misara.merchant.model.Notification.NotifyModel;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.repository.NotificationMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.INotificationModule;
import net.misara.merchant.service.IOrganisationModule;
import net.sf.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
public class CNotificationModule implements INotificationModule {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${apns.host}")
    private String host;

    @Value("${apns.filePath}")
    private String filePath;

    @Value("${apns.APNSPassword}")
    private String password;

    /**
     * URL of the push relay; APS, APSNew and PushNotification all POST to it, each with its own
     * client.
     */
    @Value("${inner.apns}")
    private String apnsURL;

    /**
     * Per-user store for the unread notification count and for the device token string written by
     * RegisterDevice.
     */
    @Autowired
    CNoSqlServiceModule  noSqlServiceModule;

    /**
     * Persists notification rows keyed by user and type code; AddTransNotify writes one after any
     * push attempt unless it returned early.
     */
    @Autowired
    NotificationMapper  notificationMapper;

    @Autowired
    IOrganisationModule organisationModule;

    /**
     * Used only for CNY payments, to replace the pushed amount with the order's CNY amount when
     * the order exists.
     */
    @Autowired
    TransactionOrderMapper  transactionOrderMapper;

    /**
     * Spring calls this once after injection; it does no work and returns false.
     */
    @PostConstruct
    public boolean ConnectionToAPNS() {
        return false;
    }

    /**
     * Localisable alert body for APSNew. Gson writes loc_key and loc_args under the keys loc-key
     * and loc-args, so the client builds the text from a key such as received_payment_format plus
     * one formatted amount argument.
     */
    @Component
    class Alert {
        @SerializedName("loc-key")
        public String loc_key;
        @SerializedName("loc-args")
        public List<String> loc_args;
        public String getLoc_key() {
            return loc_key;
        }

        public List<String> getLoc_args() {
            return loc_args;
        }

        public void setLoc_key(String loc_key) {
            this.loc_key = loc_key;
        }

        public void setLoc_args(List<String> loc_args) {
            this.loc_args = loc_args;
        }

        /**
         * Equal when both loc_key and loc_args match, with two nulls counting as a match. The
         * canEqual call on the other object lets a subclass refuse the match, so equality stays
         * symmetric.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Alert)) return false;
            final Alert other = (Alert) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$loc_key = this.getLoc_key();
            final Object other$loc_key = other.getLoc_key();
            if (this$loc_key == null ? other$loc_key != null : !this$loc_key.equals(other$loc_key)) return false;
            final Object this$loc_args = this.getLoc_args();
            final Object other$loc_args = other.getLoc_args();
            if (this$loc_args == null ? other$loc_args != null : !this$loc_args.equals(other$loc_args)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof Alert;
        }

        /**
         * Folds each field in with multiplier 59 and uses 43 for a null field, so objects equal
         * under equals share a hash. With both fields null: (1*59+43)*59+43 = 6061.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $loc_key = this.getLoc_key();
            result = result * PRIME + ($loc_key == null ? 43 : $loc_key.hashCode());
            final Object $loc_args = this.getLoc_args();
            result = result * PRIME + ($loc_args == null ? 43 : $loc_args.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CNotificationModule.Alert(loc_key=" + this.getLoc_key() + ", loc_args=" + this.getLoc_args() + ")";
        }
    }

    /**
     * Request body for APSNew. Gson serialises these fields by name and nests alert as an object
     * carrying loc-key and loc-args.
     */
    @Component
    class APNSNew {
        public String deviceTokens;
        public Alert alert;
        public int badge;
        public String payload;
        public String sound;

        public String getDeviceTokens() {
            return deviceTokens;
        }

        public Alert getAlert() {
            return alert;
        }

        public int getBadge() {
            return badge;
        }

        public String getPayload() {
            return payload;
        }

        public String getSound() {
            return sound;
        }

        public void setDeviceTokens(String deviceTokens) {
            this.deviceTokens = deviceTokens;
        }

        public void setAlert(Alert alert) {
            this.alert = alert;
        }

        public void setBadge(int badge) {
            this.badge = badge;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        /**
         * Compares all five fields in turn, badge by value and the rest null-safely, stopping at
         * the first difference.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof APNSNew)) return false;
            final APNSNew other = (APNSNew) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$deviceTokens = this.getDeviceTokens();
            final Object other$deviceTokens = other.getDeviceTokens();
            if (this$deviceTokens == null ? other$deviceTokens != null : !this$deviceTokens.equals(other$deviceTokens))
                return false;
            final Object this$alert = this.getAlert();
            final Object other$alert = other.getAlert();
            if (this$alert == null ? other$alert != null : !this$alert.equals(other$alert)) return false;
            if (this.getBadge() != other.getBadge()) return false;
            final Object this$payload = this.getPayload();
            final Object other$payload = other.getPayload();
            if (this$payload == null ? other$payload != null : !this$payload.equals(other$payload)) return false;
            final Object this$sound = this.getSound();
            final Object other$sound = other.getSound();
            if (this$sound == null ? other$sound != null : !this$sound.equals(other$sound)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof APNSNew;
        }

        /**
         * Same 59/43 folding as Alert, in field order; badge is added as its raw int value.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $deviceTokens = this.getDeviceTokens();
            result = result * PRIME + ($deviceTokens == null ? 43 : $deviceTokens.hashCode());
            final Object $alert = this.getAlert();
            result = result * PRIME + ($alert == null ? 43 : $alert.hashCode());
            result = result * PRIME + this.getBadge();
            final Object $payload = this.getPayload();
            result = result * PRIME + ($payload == null ? 43 : $payload.hashCode());
            final Object $sound = this.getSound();
            result = result * PRIME + ($sound == null ? 43 : $sound.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CNotificationModule.APNSNew(deviceTokens=" + this.getDeviceTokens() + ", alert=" + this.getAlert() + ", badge=" + this.getBadge() + ", payload=" + this.getPayload() + ", sound=" + this.getSound() + ")";
        }
    }
    /**
     * Same body shape as APNSNew, but alert is a ready-made text string; APS sends it for older
     * clients and for bare tokens.
     */
    @Component
    class APNS {
        public String deviceTokens;
        public String alert;
        public int badge;
        public String payload;
        public String sound;

        public String getDeviceTokens() {
            return deviceTokens;
        }

        public String getAlert() {
            return alert;
        }

        public int getBadge() {
            return badge;
        }

        public String getPayload() {
            return payload;
        }

        public String getSound() {
            return sound;
        }

        public void setDeviceTokens(String deviceTokens) {
            this.deviceTokens = deviceTokens;
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public void setBadge(int badge) {
            this.badge = badge;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        /**
         * Field-by-field equality matching APNSNew's rules, with alert compared as a string.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof APNS)) return false;
            final APNS other = (APNS) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$deviceTokens = this.getDeviceTokens();
            final Object other$deviceTokens = other.getDeviceTokens();
            if (this$deviceTokens == null ? other$deviceTokens != null : !this$deviceTokens.equals(other$deviceTokens))
                return false;
            final Object this$alert = this.getAlert();
            final Object other$alert = other.getAlert();
            if (this$alert == null ? other$alert != null : !this$alert.equals(other$alert)) return false;
            if (this.getBadge() != other.getBadge()) return false;
            final Object this$payload = this.getPayload();
            final Object other$payload = other.getPayload();
            if (this$payload == null ? other$payload != null : !this$payload.equals(other$payload)) return false;
            final Object this$sound = this.getSound();
            final Object other$sound = other.getSound();
            if (this$sound == null ? other$sound != null : !this$sound.equals(other$sound)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof APNS;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $deviceTokens = this.getDeviceTokens();
            result = result * PRIME + ($deviceTokens == null ? 43 : $deviceTokens.hashCode());
            final Object $alert = this.getAlert();
            result = result * PRIME + ($alert == null ? 43 : $alert.hashCode());
            result = result * PRIME + this.getBadge();
            final Object $payload = this.getPayload();
            result = result * PRIME + ($payload == null ? 43 : $payload.hashCode());
            final Object $sound = this.getSound();
            result = result * PRIME + ($sound == null ? 43 : $sound.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CNotificationModule.APNS(deviceTokens=" + this.getDeviceTokens() + ", alert=" + this.getAlert() + ", badge=" + this.getBadge() + ", payload=" + this.getPayload() + ", sound=" + this.getSound() + ")";
        }
    };


    /**
     * Builds an APNS body with sound fixed to default, posts it as UTF-8 JSON to apnsURL and only
     * logs the outcome. Nothing is returned, so callers cannot tell whether the push reached the
     * relay.
     */
    void APS(String token, String alert, int badge, String payload)
    {
        APNS  apns = new APNS();
        apns.alert = alert;
        apns.deviceTokens = token;
        apns.sound = "default";
        apns.badge = badge;
        apns.payload = payload;

        // A new client for each call. The catch below swallows every exception, so the
        // closeQuietly call after it always runs.
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost request = new HttpPost(apnsURL);
        Gson gson = new Gson();
        String strContent = gson.toJson(apns);

        StringEntity entity = null;
        // The charset is set explicitly so that symbols such as £, € and ¥ in the alert text reach
        // the relay as UTF-8.
        entity = new StringEntity(strContent, "utf-8");
        entity.setContentType("application/json;charset=utf-8");
        request.setEntity(entity);
        logger.info("apns begin push " + strContent );
        try {
            HttpResponse post = httpClient.execute(request);
            String conResult = EntityUtils.toString(post.getEntity());
            // The body is parsed as JSON only for the success log. A 200 response with a non-JSON
            // body throws into the catch instead of being logged.
            if (post.getStatusLine().getStatusCode() == 200)
            {
                JSONObject    sobj = new JSONObject();
                sobj = JSONObject.fromObject(conResult);
                logger.info("successful  apns---- " + sobj.toString());
            }
            else
            {
                // Any other status logs the raw response body and carries on with no retry.
                logger.info("failed  apns---- " + conResult);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpClientUtils.closeQuietly(httpClient);
        logger.info("apns push " + entity.toString());
    }

    /**
     * Same request flow as APS, but alert is an Alert object. The JSON therefore looks like
     * {"deviceTokens":"t","alert":{"loc-key":"received_payment_format","loc-args":["£
     * 12.50"]},"badge":4,"payload":"","sound":"default"}.
     */
    void APSNew(String token, Alert alert, int badge, String payload)
    {
        APNSNew  apns = new APNSNew();
        apns.alert = alert;
        apns.deviceTokens = token;
        apns.sound = "default";
        apns.badge = badge;
        apns.payload = payload;
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost request = new HttpPost(apnsURL);
        Gson gson = new Gson();
        String strContent = gson.toJson(apns);

        StringEntity entity = null;
        entity = new StringEntity(strContent, "utf-8");
        entity.setContentType("application/json;charset=utf-8");
        request.setEntity(entity);
        logger.info("APSNew begin push " + strContent );
        try {
            HttpResponse post = httpClient.execute(request);
            String conResult = EntityUtils.toString(post.getEntity());
            if (post.getStatusLine().getStatusCode() == 200)
            {
                JSONObject    sobj = new JSONObject();
                sobj = JSONObject.fromObject(conResult);
                logger.info("successful  apns---- " + sobj.toString());
            }
            else
            {
                logger.info("failed  apns---- " + conResult);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed after the try, so the client is released whether or not execute threw.
        HttpClientUtils.closeQuietly(httpClient);
        logger.info("APSNew push " + entity.toString());
    }
    /**
     * get notify list of user
     *
     * @param user  user
     * @param type  notify type
     * @param start start offset
     * @param size  page size
     * @return list of NotifyModel
     */
    @Override
    public List<NotifyModel> getNotifyList(String user, NotifyType type, int start, int size) {
        // start and size go to the mapper unchanged as offset and page size; type is reduced to
        // its code.
        return notificationMapper.getNotifyByUser(user, type.getCode(), start, size);

    }

    /**
     * add ad notify for user
     *
     * @param user    user
     * @param type    notify type
     * @param content ad notify content
     * @return result
     */
    @Override
    public boolean AddADNotify(String user, NotifyType type, ADContent content) {
        // Only stores the content as a JSON string. No push is sent and the unread count is left
        // as it is, unlike AddTransNotify.
        Gson gson = new Gson();
        notificationMapper.addNotify(user, type.getCode(), gson.toJson(content));
        return true;
    }

    /**
     * add notify push to client
     *
     * @param user    user
     * @param type    notify type
     * @param content trans content
     * @return result
     */
    @Override
    public boolean AddTransNotify(String user, NotifyType type, TransContent content) {
        //increase notify count
        Integer nCount = noSqlServiceModule.GetNotifyCount(user);
        // The count is raised before anything else, so it goes up even when the method later
        // returns false or sends nothing. The new value becomes the badge: a stored 3 is saved as
        // 4 and pushed as badge 4.
        noSqlServiceModule.SetNotifyCount(user, ++nCount);

        // The stored value is either JSON that reads as a CRequestRegisterDeviceBody or a bare
        // token; the parse below decides which branch runs.
        String strToken = GetDeviceToken(user);
        if (strToken != null && !StringUtil.isBlank(strToken)) {
            CRequestRegisterDeviceBody data = null;

            // ver stays 0 when the version cannot be read, which sends iOS registrations down the
            // plain-text branch.
            int ver = 0;
            String version = "0";
            try {
                Gson gson = new Gson();
                data = gson.fromJson(strToken, CRequestRegisterDeviceBody.class);

                // Dots and brackets are stripped before parsing, so a version of (2.1.4) becomes
                // 214.
                version = data.getVersion().replace(".", "").replace("(", "").replace(")", "");

                ver = Integer.parseInt(version);
                // At 226 or above the method returns false at once, with no push and no stored
                // notification row, even though the count was already raised.
                if (ver >= 226)
                {
                    return false;
                }
                logger.debug(data.toString());
            } catch (Exception ex) {

            }
            // Any failure in the parse above is swallowed. A non-JSON token leaves data null and
            // falls through to the bare-token branch at the bottom, while a JSON token with an
            // unreadable version keeps data with ver 0.
            if (data != null) {
                Gson gson = new Gson();
                logger.info(gson.toJson(content));

                // Only iOS registrations are pushed in this branch; other platforms skip the push
                // but still reach the mapper write at the end.
                if (data.getPlatform().equalsIgnoreCase("ios")) {
                    // Versions from 214 up to 225 get localised alerts through APSNew; lower
                    // versions get English text through APS.
                    if (ver >= 214)
                    {
                        logger.info("mobile version: " + version);
                        // Payment alert. The amount is formatted to two decimals, so a money value
                        // of 12.5 becomes 12.50.
                        if (type == NotifyType.NOTIFY_TRANS_LIST) {
                            Alert alert = new Alert();
                            alert.loc_key = "received_payment_format";
                            alert.loc_args = new ArrayList<>();
                            DecimalFormat df = new DecimalFormat("#0.00");
                            String money = df.format(Float.parseFloat(content.money));
                            StringBuilder sb = new StringBuilder();
                            // When the wallet is found, its currency replaces the currency that
                            // came in the content, and that change is also saved with the row at
                            // the end.
                            OrgWallet orgWallet = organisationModule.getWalletByCode(content.walletCode);
                            if (orgWallet != null) {
                                CurrencyType currencyType = CurrencyType.getEnum(orgWallet.getCurrency());
                                content.currency = currencyType.getDescEng();
                            }
                            String currencySymbol = "$";
                            // CNY uses ¥ and, when the order exists, the order's CNY amount. GBP
                            // and EUR get their own symbols, and every other currency keeps $.
                            if (content.currency.toUpperCase().equals("CNY")) {
                                currencySymbol = "¥";
                                TransactionOrder transactionOrder = transactionOrderMapper.selectOrderByOrderId(content.tranID);
                                if(transactionOrder!= null){
                                    money = df.format(transactionOrder.getAmountCNY());
                                }
                            } else if (content.currency.toUpperCase().equals("GBP")){
                                currencySymbol = "£";
                            } else if (content.currency.toUpperCase().equals("EUR")){
                                currencySymbol = "€";
                            }
                            sb.append(currencySymbol);
                            sb.append(" ");
                            sb.append(money);
                            // The single argument is symbol, space, amount, for example £ 12.50.
                            alert.loc_args.add(sb.toString());
                            APSNew(data.getDeviceToken(), alert, nCount, "");
                        } else if(type == NotifyType.NOTIFY_TRANSFER){
                            Alert alert = new Alert();
                            alert.loc_key = "received_transfer_format";
                            alert.loc_args = new ArrayList<>();
                            logger.info(content.toString());
                            DecimalFormat df = new DecimalFormat("0.00");
                            String money = df.format(Float.parseFloat(content.money));
                            StringBuilder sb = new StringBuilder();
                            OrgWallet orgWallet = organisationModule.getWalletByCode(content.walletCode);
                            if (orgWallet != null) {
                                CurrencyType currencyType = CurrencyType.getEnum(orgWallet.getCurrency());
                                content.currency = currencyType.getDescEng();
                                logger.info(orgWallet.getAccountCode());
                            }
                            // The organisation is looked up only when the wallet exists, so a
                            // missing wallet skips the COMPANY override.
                            Organisation organisation = orgWallet == null ? null : organisationModule.getOrg(orgWallet.getOrganisationId());

                            if(organisation != null && organisation.getMerchantType() == MerchantType.COMPANY){
                                alert.loc_key = "received_payment_format";
                                content.currency =CurrencyType.getEnum(organisation.getPrimaryCurrencyId()).getDescEng();
                            }

                            if (organisation != null) {
                                logger.info(organisation.getId().toString());
                            }
                            // Only GBP and EUR change the symbol here. Every other currency, CNY
                            // included, shows $, and no order lookup is done.
                            String currencySymbol = "$";
                            if (content.currency.toUpperCase().equals("GBP")){
                                currencySymbol = "£";
                            } else if (content.currency.toUpperCase().equals("EUR")){
                                currencySymbol = "€";
                            }
                            logger.info(currencySymbol);
                            sb.append(currencySymbol);
                            sb.append(" ");
                            sb.append(money);
                            alert.loc_args.add(sb.toString());
                            APSNew(data.getDeviceToken(), alert, nCount, "");
                        }
                    }
                    else
                    {
                        // Below 214 only NOTIFY_TRANS_LIST sends anything; transfers are stored
                        // without a push.
                        if (type == NotifyType.NOTIFY_TRANS_LIST)
                        {
                            DecimalFormat   df = new DecimalFormat("#0.00");
                            String money = df.format(Float.parseFloat(content.money));
                            StringBuilder sb = new StringBuilder();
                            OrgWallet orgWallet = organisationModule.getWalletByCode(content.walletCode);
                            if (orgWallet != null) {
                                CurrencyType currencyType = CurrencyType.getEnum(orgWallet.getCurrency());
                                content.currency = currencyType.getDescEng();
                            }
                            String currencySymbol = "$";
                            // Same symbol and CNY order rules as the localised payment branch,
                            // written as a switch.
                            switch (content.currency.toUpperCase()){
                                case "CNY":
                                    currencySymbol = "¥";
                                    TransactionOrder transactionOrder = transactionOrderMapper.selectOrderByOrderId(content.tranID);
                                    if(transactionOrder != null){
                                        money = df.format(transactionOrder.getAmountCNY());
                                    }
                                    break;
                                case "GBP":
                                    currencySymbol = "£";
                                    break;
                                case "EUR":
                                    currencySymbol = "€";
                                    break;
                                default:
                                    break;
                            }
                            // Builds the full English sentence. For a GBP payment of 12.5 it ends
                            // with "£ 12.50 via ", then the payment type and a full stop.
                            sb.append("Your have received a payment of ");
                            sb.append(currencySymbol);
                            sb.append(" ");
                            sb.append(money);
                            sb.append(" via ");
                            sb.append(content.paymentType);
                            sb.append(".");
                            APS(data.getDeviceToken(), sb.toString(), nCount, "");
                        }
                    }
                }
            }
            else if (type == NotifyType.NOTIFY_TRANS_LIST)
            {
                DecimalFormat   df = new DecimalFormat("#0.00");
                String money = df.format(Float.parseFloat(content.money));
                String currencySymbol = "$";

                if (content.currency.toUpperCase().equals("CNY")) {
                    currencySymbol = "¥";
                    TransactionOrder transactionOrder = transactionOrderMapper.selectOrderByOrderId(content.tranID);
                    if(transactionOrder != null){
                        money = df.format(transactionOrder.getAmountCNY());
                    }
                } else if (content.currency.toUpperCase().equals("GBP")){
                    currencySymbol = "£";
                } else if (content.currency.toUpperCase().equals("EUR")){
                    currencySymbol = "€";
                }

                StringBuilder sb = new StringBuilder();
                sb.append("Your have received a payment of ");
                sb.append(currencySymbol);
                sb.append(" ");
                sb.append(money);
                sb.append(" via ");
                sb.append(content.paymentType);
                sb.append(".");
                APS(strToken, sb.toString(), nCount, "");
            }
        }

        // Written on every path that did not return early. The content is saved as JSON, including
        // any currency the branches above replaced, since content was changed in place.
        Gson gson = new Gson();
        String strContent = gson.toJson(content);
        notificationMapper.addNotify(user, type.getCode(), strContent);

        return true;
    }

    /**
     * set user notify read state
     *
     * @param user user
     * @param read read state
     * @return result
     */
    @Override
    public boolean SetNotifyRead(String user, int read) {
        // Passes no type or index, unlike the overloads below, so the mapper call is scoped by
        // user alone.
        notificationMapper.setNotifyReadByUser(user, read);
        return true;
    }

    /**
     * set user notify read state by type
     *
     * @param user user
     * @param type notify type
     * @param read read state
     * @return result
     */
    @Override
    public boolean SetNotifyRead(String user, NotifyType type, int read) {
        // Narrows the read-state update to one type code for this user.
        notificationMapper.setNotifyReadByUserAndType(user, type.getCode(), read);
        return true;
    }

    /**
     * set user single notify read state by type
     *
     * @param user        user
     * @param type        notify type
     * @param notifyIndex notify index
     * @param read        read state
     * @return result
     */
    @Override
    public boolean SetNotifyRead(String user, NotifyType type, int notifyIndex, int read) {
        // Targets one notification by type and index; the index is passed as given, with no range
        // check in this method.
        notificationMapper.setNotifyRead(user, type.getCode(), notifyIndex, read);
        return true;
    }

    /**
     * delete single notify by user, type and index
     * @param user user
     * @param type notify type
     * @param notifyIndex notify index
     * @return result
     */
    @Override
    public boolean DeleteNotify(String user, NotifyType type, int notifyIndex){
        // Returns true whatever the mapper did, since its result is not checked.
        notificationMapper.delNotify(user, type.getCode(), notifyIndex);
        return true;
    }

    /**
     * push notification
     *
     * @param user   user
     * @param notice message to push
     * @return result
     */
    @Override
    public boolean PushNotification(String user, CRequestPushMsgBody notice) {
        // Posts an empty body labelled application/json to the relay; neither user nor notice goes
        // into the request.
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost request = new HttpPost(apnsURL);

        Gson gson = new Gson();
        StringEntity params = null;
        try {
            params = new StringEntity("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.setContentType(new BasicHeader("Content-Type", "application/json"));

        request.setEntity(params);

        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns false only when execute threw. Any HTTP status, error or not, counts as success,
        // and the code is printed to standard output.
        HttpClientUtils.closeQuietly(httpClient);
        if (response == null) {
            return false;
        }

        System.out.print(response.getStatusLine().getStatusCode());
        return true;
    }

    /**
     * register device push token for user
     *
     * @param user        user
     * @param deviceToken device push token
     * @return result
     */
    @Override
    public boolean RegisterDevice(String user, String deviceToken) {
        // Only a non-null, non-blank token is stored. Otherwise the method returns false and
        // leaves any earlier token in place.
        logger.info("RegisterDevice " + user + " " + deviceToken);
        if (deviceToken != null && !StringUtil.isBlank(deviceToken)) {
            // Stored as given, so the value may be a bare token or the JSON registration that
            // AddTransNotify parses.
            noSqlServiceModule.setUserDeviceToken(user, deviceToken);
            return true;
        } else {
            return false;
        }

    }

    /**
     * get the device push token for user
     *
     * @param user user
     * @return result
     */
    @Override
    public String GetDeviceToken(String user) {
        // Returns the stored string unchanged; AddTransNotify treats null or blank as no
        // registered device and then sends no push.
        return noSqlServiceModule.getUserDeviceToken(user);
    }


}
