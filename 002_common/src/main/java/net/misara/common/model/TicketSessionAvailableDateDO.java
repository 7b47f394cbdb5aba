/*
 * Pairs a ticket session id with one date held as text.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class TicketSessionAvailableDateDO implements Serializable {
    private Integer ticketSessionId;
    private String date;
}
