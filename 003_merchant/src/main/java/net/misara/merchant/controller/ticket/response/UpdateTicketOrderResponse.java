/*
 * Serializable response for a ticket order update; it adds no fields to the shared response body.
 */
package net.misara.merchant.controller.ticket.response;

import java.io.Serializable;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class UpdateTicketOrderResponse extends ResponseBody implements Serializable {

}
