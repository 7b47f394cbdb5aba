package net.misara.common.domain;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * An invoice as shown to the merchant: filled from Invoice by property name, with the
 * attachments parsed, the dates as epoch milliseconds and the id of the paying transaction.
 */
@Data
public class InvoiceVO {
    private String orderId;
    private Integer orgId;
    private String walletCode;
    private String walletName;
    private Integer currency;
    private BigDecimal amount;
    private String userName;
    private String userId;
    private String customerId;
    private String customerName;
    private String contactEmail;
    private String contactPhone;
    private String description;
    private String reference;
    private Integer status;
    private Integer cancelStatus;
    private Integer invoiceType;
    private Integer app;
    private Integer openCount;
    private Integer maxCount;
    private String periodTime;
    private List<InvoiceAttachment> attachments;
    private String transactionId;
    private Long createTime;
    private Long modifyTime;
}
