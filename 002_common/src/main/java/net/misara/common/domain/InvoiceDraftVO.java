package net.misara.common.domain;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * An invoice draft as shown to the merchant: filled from InvoiceDraft by property name, with the
 * attachments parsed and the dates as epoch milliseconds.
 */
@Data
public class InvoiceDraftVO {
    private String id;
    private Integer orgId;
    private String walletCode;
    private String walletName;
    private Integer currency;
    private BigDecimal amount;
    private String userName;
    private String userId;
    private String customerName;
    private String contactEmail;
    private String contactPhone;
    private String description;
    private String reference;
    private List<InvoiceAttachment> attachments;
    private Long createTime;
    private Long modifyTime;
}
