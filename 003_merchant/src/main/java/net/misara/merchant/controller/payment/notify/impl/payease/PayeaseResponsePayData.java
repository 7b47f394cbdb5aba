/*
 * Holds the v_ fields of a notification; Lombok @Data generates the accessors and the toString
 * that PayeaseNotify logs. success accepts only a status of exactly 1. The three-argument
 * checkSign looks up company info by payeaseNo and builds an HMAC of amount plus money type with
 * that company's private key. It passes only when the RSA check of v_sign succeeds and that HMAC
 * equals v_md5money.
 */
package net.misara.merchant.controller.payment.notify.impl.payease;

import java.io.IOException;
import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.merchant.common.utils.MD5;
import net.misara.merchant.common.utils.RSA_MD5;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class PayeaseResponsePayData implements IResponsePayData {

    private final Logger logger                   = LoggerFactory.getLogger(getClass());
    public static final String PAYMENT_RESULT_STATUS_0 = "0";
    public static final String PAYMENT_RESULT_STATUS_1 = "1";
    public static final String PAYMENT_RESULT_STATUS_3 = "3";

    private String v_count;
    private String v_oid;
    private String v_pmode;
    private String v_pstatus;
    private String v_pstring;
    private String v_amount;
    private String v_moneytype;
    private String v_mac;
    private String v_md5money;
    private String v_sign;

    @Override
    public boolean success() {
        // A blank status, or any value other than "1" such as "0" or "3", gives false. A non-blank
        // status is logged together with v_pstring.
        if (!StringUtils.isBlank(getV_pstatus()) && "1".equals(getV_pstatus())) {
            return true;
        }
        if (!StringUtils.isBlank(getV_pstatus())) {
            logger.error("Payease result status is {}, the reason is {}.", getV_pstatus(), getV_pstring());
        } else{
            logger.error("Payease result status is null!");
        }
        return false;
    }

    @Override
    public String getOrderID() {
        return getV_oid();
    }

    @Override
    public CurrencyType getFeeType() {
        // v_moneytype must be an integer string; null or "abc" makes parseInt throw
        // NumberFormatException.
        return CurrencyType.getEnum(Integer.parseInt(getV_moneytype()));
    }

    @Override
    public String getMD5() {
        return null;
    }

    @Override
    public boolean checkSign(CurrencyType currency, String payeaseNo, String currencyAdditional) {
        try {
            // A null number or a cache miss returns false before any hashing.
            if (null == payeaseNo) {
                logger.error(LogBuilder.buildLogInfo("checkSign", "PayeaseResponsePayData", "Wallet id error ", "Wallet id error"));
                return false;
            }

            PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(payeaseNo);

            if (null == paymentCompanyInfo) {
                logger.error(LogBuilder.buildLogInfo("checkSign", "PayeaseResponsePayData", "paycompany info error ", "paycompany info error "));
                return false;
            }

            String md5Money  = generateMd5Money(paymentCompanyInfo);

            // The RSA check runs first, and && skips the comparison when it fails. Both checks
            // must pass, so a valid v_sign with a wrong v_md5money still gives false.
            if (checkSign() && md5Money.equals(getV_md5money())) {
                return true;
            }

            logger.error("PayeaseResponsePayData, generate md5Money is not equal input md5Money. Generate md5mondy : {}, input md5money : {}", md5Money, getV_md5money());

            return false;

        } catch (IOException e) {
            logger.error("checkSign: v_mac check throws exception! Exception : {}", e.getMessage());
            return false;
        }
    }

    @Override
    public BigDecimal getAmount() {
        return null;
    }

    @Override
    public BigDecimal getPayAmountCNY() {
        return null;
    }

    @Override
    public BigDecimal getRate(TransactionOrder txn) {
        return null;
    }

    /**
     * Signs oid, status, amount, money type and count joined with no separators. For example, A1,
     * 1, 20.00, 0 and 1 give "A1120.0001". A null field is appended as the text null.
     */
    private Boolean checkSign() {
        String VSign = getV_sign();

        StringBuilder sbSign = new StringBuilder();
        sbSign.append(getV_oid());
        sbSign.append(getV_pstatus());
        sbSign.append(getV_amount());
        sbSign.append(getV_moneytype());
        sbSign.append(getV_count());

        RSA_MD5 rsa_md5 = new RSA_MD5();
        String publicKeyPos = PayeaseNotify.publicKeyPath;
        logger.info("PayeaseResponsePayData, check sign : {}", publicKeyPos);

        int verifyStatus = rsa_md5.PublicVerifyMD5(publicKeyPos, VSign, sbSign.toString());

        // Only a verify status of 0 counts as valid.
        if (0 == verifyStatus) {
            return true;
        } else {
            return false;
        }
    }

    private String generateMd5Money(PaymentCompanyInfo paymentCompanyInfo) throws IOException {
        MD5 md5 = new MD5("");
        StringBuilder sbSign = new StringBuilder();
        // The HMAC input is amount then money type with no separator, so 20.00 and 0 give
        // "20.000".
        sbSign.append(getV_amount());
        sbSign.append(getV_moneytype());

        String privateKey = paymentCompanyInfo.getAttributeMap().get("private_key").toString();

        md5.hmac_MD5(sbSign.toString(), privateKey);
        byte[] digest = md5.getDigest();
        String digestString = MD5.stringify(digest);
        return digestString;
    }
}
