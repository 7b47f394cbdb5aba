/*
 * Flat response body describing one invoice: identity, status, wallet, currency, amounts, parties,
 * reference, attachments, a set of Boolean flags and dates kept as text. setMD5Data ignores its
 * input and SignKeyName returns null.
 */
package net.misara.merchant.controller.invoice.response;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Data;
import net.misara.common.domain.InvoiceAttachment;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ShowInvoiceResponse extends ResponseBody {
    private String id;

    private Integer status;

    private String walletCode;

    private String walletName;

    private Integer currency;

    private BigDecimal amount;

    private String organisation;

    private String product;

    private String payee;

    private String payer;

    private String reference;

    private List<InvoiceAttachment> attachments;

    /**
     * These flags are boxed Booleans, so an unset flag is null, which is distinct from false.
     */
    private Boolean misara;

    private Boolean wechat;

    private Boolean alipay;

    private Boolean jdpay;

    private Boolean onlineBank;

    private Boolean flo2cash;

    private String createDate;

    private String modifyDate;

    private String paymentMethod;

    private BigDecimal cnyAmount;

    /**
     * Each String key maps to a BigDecimal value, and a null map is distinct from an empty one.
     */
    private Map<String,BigDecimal> margins;

    @Override
    public void setMD5Data(String md5) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
