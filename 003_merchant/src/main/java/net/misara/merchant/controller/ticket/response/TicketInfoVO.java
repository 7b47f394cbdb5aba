package net.misara.merchant.controller.ticket.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * What a ticket agent adds to a ticket order; stored as the order's info JSON.
 */
@Data
public class TicketInfoVO implements Serializable {

    private String notes;

    private List<TicketFile> files;

    /**
     * A ticket file sent to the buyer.
     */
    @Data
    public static class TicketFile implements Serializable {

        private String name;

        private String url;
    }
}
