/*
 * Holds the fields of a payment request in a Spring-managed bean with Lombok-generated accessors.
 * It signs the request by joining seven of those fields in a fixed order and computing an HMAC-MD5
 * over that text with the given private key.
 */
package net.misara.merchant.controller.payment.pay.impl.payease;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.MD5;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Lombok generates the getters and setters that generateSign reads.
 */
@Data
@Component
public class PayeaseRequestData implements IRequestPayData {

    private String v_mid;
    private String v_oid;
    private String v_rcvname;
    private String v_rcvaddr;
    private String v_rcvtel;
    private String v_rcvpost;
    private String v_amount;
    private String v_ymd;
    private int v_orderstatus;
    private String v_ordername;
    private int v_moneytype;
    private String v_url;
    private String v_md5info;
    private String v_producttype;
    private String v_idtype;
    private String v_idnumber;
    private String v_idname;
    private int v_idcountry;
    private String v_idaddress;
    private String v_userref;
    private String v_merdata1;
    private String v_pmode;
    private String v_merdata5;
    private String v_merdata8;
    private String v_itemquantity;
    private String v_itemunitprice;


    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional){
        try
        {
            // HMAC-MD5 over the fields in the order the gateway expects
            StringBuilder sbSign=new StringBuilder();
            // The order of these appends defines the signed text, so reordering them changes every
            // signature; the int money type is appended as its decimal digits.
            sbSign.append(getV_moneytype());
            sbSign.append(getV_ymd());
            sbSign.append(getV_amount());
            // A null field is appended as the text "null" by StringBuilder rather than skipped.
            sbSign.append(getV_rcvname());
            sbSign.append(getV_oid());
            sbSign.append(getV_mid());
            sbSign.append(getV_url());
            MD5 md5 = new MD5("");
            md5.hmac_MD5(sbSign.toString(), privateKey);
            byte[] b = md5.getDigest();
            // The raw digest bytes are converted to a string form before being returned.
            return MD5.stringify(b);
        }
        catch (Exception e)
        {
            LoggerFactory.getLogger(getClass()).
                    error(LogBuilder.buildLogInfo("pay", "calculateMD5", "Calculate MD5 throws exception",
                            "Calculate MD5 throws exception :" + e.getMessage()));
            // On any failure the exception message is logged and callers receive null instead of a
            // signature.
            return null;
        }
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
