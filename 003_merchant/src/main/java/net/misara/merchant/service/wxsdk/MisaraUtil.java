/*
 * Builds the WeChat Pay settings for a wallet and currency. The app id, merchant id and key come
 * from the cached company info for the WeChat online gateway in that currency, the sub-merchant id
 * comes from the wallet, and signing is fixed to MD5.
 */
package net.misara.merchant.service.wxsdk;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.OrgWallet;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

public class MisaraUtil {

    public static String getSubMchID(OrgWallet wallet) {
        // A null wallet yields a null sub-merchant id instead of throwing.
        return wallet != null ? wallet.getSubMchId() : null;
    }

    public static WechatConfig createWechatConfig(OrgWallet wallet, CurrencyType currencyType, String currencyAdditional) {
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.WECHAT, currencyType, GatewaySubType.ONLINE, currencyAdditional);
        WechatConfig wechatConfig = new WechatConfig();
        wechatConfig.setCurrencyType(currencyType);
        // Each attribute must be present, since toString on a missing entry throws a
        // NullPointerException.
        wechatConfig.setAppId(paymentCompanyInfo.getAttributeMap().get("appid").toString());
        wechatConfig.setMchId(paymentCompanyInfo.getAttributeMap().get("mch_id").toString());
        wechatConfig.setPrivateKey(paymentCompanyInfo.getAttributeMap().get("private_key").toString());
        wechatConfig.setSubMchId(getSubMchID(wallet));
        wechatConfig.setSignType(WechatPayConstants.SignType.MD5);
        return wechatConfig;
    }
}
