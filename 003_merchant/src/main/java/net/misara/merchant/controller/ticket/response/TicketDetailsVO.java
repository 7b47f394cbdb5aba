/*
 * Response view of a ticket order: it inherits the order fields and adds the sessions, contact,
 * date, business, agent and ticket info.
 */
package net.misara.merchant.controller.ticket.response;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.misara.common.model.TicketAgentDO;
import net.misara.merchant.model.Business;
import net.misara.merchant.model.VirtualGoodsOrder;

/**
 * Equality and hash code compare only the fields declared here and ignore the inherited order
 * fields.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TicketDetailsVO extends VirtualGoodsOrder {

    private List<TicketSessionVO> ticketSessions;

    private BuyTicketsContactItem contact;

    private String date;

    private Business business;

    private TicketAgentDO agent;

    private TicketInfoVO ticketInfo;

}
