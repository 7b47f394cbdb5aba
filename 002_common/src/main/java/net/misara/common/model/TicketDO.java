package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_tickets; price is joined from the ticket's virtual good.
 */
@Data
public class TicketDO implements Serializable {
    private String id;
    private Integer businessId;
    private Integer sessionId;
    private Integer virtualGoodId;
    private Integer stockQuantity;
    private Integer queue;
    private Boolean enabled;
    private Integer commissionType;
    private BigDecimal price;
    private BigDecimal fixedFee;
    private BigDecimal feeRate;
    private BigDecimal maxFee;
}
