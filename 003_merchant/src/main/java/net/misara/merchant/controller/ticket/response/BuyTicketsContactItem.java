package net.misara.merchant.controller.ticket.response;

import java.io.Serializable;

import lombok.Data;

/**
 * The buyer's contact details kept in a ticket order's snapshot.
 */
@Data
public class BuyTicketsContactItem implements Serializable {

    private String name;

    private String firstName;

    private String lastName;

    private String email;

    // AppDeliveryMethod code; null is read as delivery
    private Integer deliveryMethod;
}
