/*
 * Holds the fields of a Payease synchronous payment response and checks them before use. checkData
 * requires every field except v_url to be present. The public checkSign looks up the cached
 * company settings for the given number, takes its private_key, and accepts the response only when
 * an RSA signature over the order fields and an HMAC-MD5 over the amount fields both match.
 * getOrderId and getPayStatus then expose the order ID and a paid/failed status.
 */
package net.misara.merchant.controller.payment.notify.impl.payease;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.MD5;
import net.misara.merchant.common.utils.RSA_MD5;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class PayeaseSyncResponsePayData implements ISyncResponsPayData {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private String v_url;
    private String v_oid;
    private String v_pmode;
    private String v_pstatus;
    private String v_pstring;
    private String v_md5info;
    private BigDecimal v_amount;
    private Integer v_moneytype;
    private String v_md5money;
    private String v_sign;

    @Override
    public Boolean checkData() {
        // v_url is not part of this check, so a response without it still passes.
        if (getV_oid() == null || getV_pmode() == null || getV_pstatus() == null || getV_pstring() == null
                || getV_md5info() == null || getV_amount() == null || getV_moneytype() == null
                || getV_md5money() == null || getV_sign() == null) {
            return false;
        }
        return true;
    }

    @Override
    public Boolean checkSign(String number, String currencyAdditional) {
        if (number == null) {
            logger.error(LogBuilder.buildLogInfo(
                    "sync/notify",
                    "checkSign",
                    "payeaseNo is null",
                    " payeaseNo is null"));

            return false;
        }
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(number);
        if (paymentCompanyInfo == null) {
            logger.error(LogBuilder.buildLogInfo(
                    "sync/notify",
                    "checkSign",
                    "PaymentCompanyInfo is null",
                    " PaymentCompanyInfo is null"));

            return false;
        }

        Map<String, Object> paymentCompanyInfoAttribute = paymentCompanyInfo.getAttributeMap();
        String privateKey = paymentCompanyInfoAttribute.get("private_key").toString();
        // The RSA check runs first; because of &&, the HMAC is computed only when the signature
        // already verified.
        if (checkSign() && checkMd5Money(privateKey)) {
            return true;
        }
        return false;
    }

    /**
     * The signed text is the four values joined with no separator, e.g. oid "A1", status "20",
     * amount 10.00 and money type 0 give "A12010.000"; BigDecimal keeps its scale, so 10.00 and 10
     * sign differently.
     */
    private Boolean checkSign() {
        String VSign = getV_sign();
        StringBuilder sbSign = new StringBuilder();
        sbSign.append(getV_oid());
        sbSign.append(getV_pstatus());
        sbSign.append(getV_amount());
        sbSign.append(getV_moneytype());

        RSA_MD5 rsa_md5 = new RSA_MD5();
        String publicKeyPos = PayeaseNotify.publicKeyPath;
        // The verifier reports a match as 0; any other status is treated as a bad signature.
        int verifyStatus = rsa_md5.PublicVerifyMD5(publicKeyPos, VSign, sbSign.toString());
        if (0 == verifyStatus) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Computes HMAC-MD5 of amount plus money type (e.g. "10.000") keyed by the company's private
     * key, and compares its text form with v_md5money by exact, case-sensitive string equality.
     */
    private Boolean checkMd5Money(String privateKey) {
        MD5 md5 = null;
        try {
            md5 = new MD5("");

            StringBuilder sbSign = new StringBuilder();
            sbSign.append(getV_amount());
            sbSign.append(getV_moneytype());
            md5.hmac_MD5(sbSign.toString(), privateKey);
            byte[] digestBytes = md5.getDigest();
            String digestString = MD5.stringify(digestBytes);

            logger.info("checkMd5Money calculate md5money:[{}], param md5money:[{}]", digestString, getV_md5money());

            return digestString.equals(getV_md5money());

        } catch (IOException e) {
            logger.error(LogBuilder.buildLogInfo(
                    "sync/notify",
                    "checkMd5Money",
                    "Throwing exception",
                    " Throwing exception, exception[{}]" + e.getMessage()));
        }
        return false;
    }

    @Override
    public String getOrderId() {
        return getV_oid();
    }

    @Override
    public String getPayStatus() {
        // Only the status "20" counts as paid; every other value reports failed.
        if (getV_pstatus().equals("20")) {
            return "paid";
        }
        return "failed";
    }
}
