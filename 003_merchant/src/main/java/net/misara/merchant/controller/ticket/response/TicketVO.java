package net.misara.merchant.controller.ticket.response;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A ticket in an order's snapshot.
 */
@Data
public class TicketVO implements Serializable {

    // ticket id
    private String id;

    private int virtualGoodId;

    private String title;

    private BigDecimal price;

    // face value; above the price when the ticket is discounted
    private BigDecimal value;

    private String currency;
}
