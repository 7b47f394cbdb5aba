package net.misara.merchant.controller.ticket.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A ticket session in an order's snapshot, with the tickets bought in it.
 */
@Data
public class TicketSessionVO implements Serializable {

    private Integer businessId;

    private String title;

    private List<TicketVO> tickets;
}
