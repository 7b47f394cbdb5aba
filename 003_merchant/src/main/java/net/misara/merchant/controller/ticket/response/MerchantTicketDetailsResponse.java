/*
 * A ResponseBody wrapping one TicketDetailsVO, with Lombok-generated accessors.
 */
package net.misara.merchant.controller.ticket.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class MerchantTicketDetailsResponse extends ResponseBody {

    private TicketDetailsVO data;
}
