/*
 * Serializable record of a ticket purchase that holds the business names, the session list, the
 * contact and the date.
 */
package net.misara.merchant.controller.ticket.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes its arguments in field declaration order, while the builder sets
 * them by name.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TicketsSnapshot implements Serializable {

    // 票务商名称
    private String businessName;


    private String businessNameCN;

    // 票务列表
    private List<TicketSessionVO> ticketSessions;

    // 票务联系方式
    private BuyTicketsContactItem contact;

    // 日期
    private String date;
}
