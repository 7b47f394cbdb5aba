/*
 * Amounts, rate and fee are BigDecimal for exact decimal arithmetic, while the three times are
 * kept as text; orgId and manualPaid are primitive ints, so they read 0 until they are set.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_daigou: a purchasing-agent order and its invoice.
 */
@Data
public class OrgDaigou {

    private String id;
    private int orgId;
    private String userId;
    private String walletId;
    private String invoiceId;
    private String invoiceUrl;
    private String status;
    private BigDecimal amount;
    private BigDecimal amountCny;
    private int manualPaid;
    private String createdTime;
    private String modifiedTime;
    private String paidTime;
    private BigDecimal rate;
    private BigDecimal fee;
    private String payer;
    private String paymentMethod;
    private String express;
    private String reference;

}
