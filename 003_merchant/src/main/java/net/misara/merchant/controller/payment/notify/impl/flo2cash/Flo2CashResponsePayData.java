package net.misara.merchant.controller.payment.notify.impl.flo2cash;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * A Flo2Cash payment event. source is the raw JSON body and sign the signature header sent with
 * it; the other fields are read from the body by Flo2CashNotify. reference carries our order id.
 */
@Data
public class Flo2CashResponsePayData implements IResponsePayData {

    private static final String SUCCESSFUL = "successful";
    private static final String HMAC_SHA256 = "HmacSHA256";

    private String source;
    private String sign;
    private String eventId;
    private String eventType;
    private Integer merchantId;
    private String merchantSecret;
    private String number;
    private String timestamp;
    private String type;
    private String status;
    private String reference;
    private BigDecimal amount;
    private String currency;
    private Integer code;
    private String message;

    /**
     * Paid only when the payment status is "successful" (case ignored).
     */
    @Override
    public boolean success() {
        return SUCCESSFUL.equalsIgnoreCase(status);
    }

    @Override
    public String getOrderID() {
        return reference;
    }

    @Override
    public CurrencyType getFeeType() {
        return CurrencyType.getEnum(currency);
    }

    @Override
    public String getMD5() {
        return sign;
    }

    /**
     * The signature must be the Base64 HMAC-SHA256 of the raw body, keyed with the account
     * password of the Flo2Cash config for this currency and currencyAdditional. A missing body,
     * signature, config or key fails the check. payeaseNo is not used.
     */
    @Override
    public boolean checkSign(CurrencyType currency, String payeaseNo, String currencyAdditional) {
        if (source == null || StringUtils.isBlank(sign)) {
            return false;
        }
        PaymentCompanyInfo paymentCompanyInfo = Cache.getCompanyInfo(PaymentType.FLO2CASH, currency, currencyAdditional);
        if (paymentCompanyInfo == null || StringUtils.isBlank(paymentCompanyInfo.getAccountPassword())) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(paymentCompanyInfo.getAccountPassword().getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            byte[] expected = mac.doFinal(source.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.decodeBase64(sign.trim()));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * The paid amount in the payment currency, e.g. 20.00.
     */
    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Flo2Cash payments are not in CNY.
     */
    @Override
    public BigDecimal getPayAmountCNY() {
        return null;
    }

    /**
     * No rate comes with the event; the order keeps the rate it was created with.
     */
    @Override
    public BigDecimal getRate(TransactionOrder transactionOrder) {
        return null;
    }
}
