package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import net.misara.common.domain.InvoiceAttachment;

/**
 * A row of d_invoice. Dates are UTC "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class Invoice implements Serializable {
    private String orderId;
    private Integer orgId;
    private String walletCode;
    private String walletName;
    private Integer currency;
    private BigDecimal amount;
    private String userName;
    private String userId;
    private Integer status;
    private String customerName;
    private String contactEmail;
    private String contactPhone;
    private String description;
    private String reference;
    private String returnUrl;
    private String notifyUrl;
    private Integer openCount;
    private Integer maxCount;
    private String token;
    private String periodTime;
    private String customerId;
    private Integer cancelStatus;
    private Integer invoiceType;
    private Integer app;
    private String createDate;
    private String modifyDate;
    /**
     * Held alongside attachments; this class never keeps the two in step, and only this one is
     * stored.
     */
    private String attachmentsJson;
    private List<InvoiceAttachment> attachments;
}
