/*
 * Serializable Lombok data class for one money transfer: buy and sell currency amounts, the rate,
 * receiver, transaction and status.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_remittance. Dates are UTC "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class RemittanceDO implements Serializable {
    private String id;
    private String userId;
    private Integer receiverId;
    private String txnId;
    private Integer cfgOrderId;
    private BigDecimal rate;
    private String buyCurrency;
    private BigDecimal buyAmount;
    private String sellCurrency;
    private BigDecimal sellAmount;
    private Integer status;
    private String notes;
    private String message;
    /**
     * UTC text here, while RemittanceInfo gives the same dates as epoch-millisecond text.
     */
    private String createDate;
    private String modifyDate;
}
