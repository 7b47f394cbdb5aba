/*
 * Builds the XML body of a WeChat payment query and computes the MD5 signature for it. Callers
 * fill the fields through the Lombok-generated setters. generateSign uses the account password
 * cached for WECHAT with the given currency. getRequestData serializes whatever sign holds, so the
 * sign field must be set from generateSign before the XML is built.
 */
package net.misara.merchant.controller.payment.pay.impl.wechat;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.PaymentType;
import net.misara.merchant.common.utils.MD5Sign;
import net.misara.merchant.common.utils.xml.XMLDocument;
import net.misara.merchant.common.utils.xml.XMLElement;
import net.misara.merchant.init.Cache;
import net.misara.merchant.model.PayCompanyInfo;

import org.springframework.stereotype.Component;

@Component
@Data
public class WechatPaymentQueryRequestData {

    public String appid;
    public String sub_appid;
    public String mch_id;
    public String sub_mch_id;
    public String transaction_id;
    public String out_trade_no;
    public String nonce_str;
    public String sign;
    public String sign_type;

    /**
     * Adds one child element per field under a root <xml/> element in a fixed order, sign
     * included, then returns the serialized text.
     */
    public String getRequestData () {
        XMLDocument doc = new XMLDocument("<xml/>");
        XMLElement root = doc.getElement();
        root.add("appid").setText(getAppid());
        root.add("sub_appid").setText(getSub_appid());
        root.add("mch_id").setText(getMch_id());
        root.add("sub_mch_id").setText(getSub_mch_id());
        root.add("transaction_id").setText(getTransaction_id());
        root.add("out_trade_no").setText(getOut_trade_no());
        root.add("nonce_str").setText(getNonce_str());
        root.add("sign").setText(getSign());
        root.add("sign_type").setText(getSign_type());
        return root.getXML();
    }

    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        // Looks up the account by payment type WECHAT, the currency and currencyAdditional, so
        // these must match a cached entry.
        PayCompanyInfo payCompanyInfo = Cache.getCompanyInfo(PaymentType.WECHAT, currency, currencyAdditional);
        // Passes this object, the account password as the key and the name from SignKeyName to
        // MD5Sign.
        String md5 = MD5Sign.countMD5(this, payCompanyInfo.getAccountPassword(), SignKeyName());
        return md5;
    }

    /**
     * Tells MD5Sign which field holds the signature.
     */
    public String SignKeyName() {
        return "sign";
    }
}
