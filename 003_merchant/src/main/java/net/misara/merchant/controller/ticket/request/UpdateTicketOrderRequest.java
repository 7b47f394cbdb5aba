package net.misara.merchant.controller.ticket.request;

import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;
import net.misara.merchant.controller.ticket.response.TicketInfoVO;

/**
 * A ticket agent's update of a ticket order: the new status, a note and the ticket files.
 */
@Data
public class UpdateTicketOrderRequest extends RequestBody {

    // VirtualGoodsOrderStatus code
    private Integer status;

    private String notes;

    private List<TicketInfoVO.TicketFile> files;

    /**
     * True when the request carries a status; notes and files are optional.
     */
    @Override
    public boolean checkData() {
        return status != null;
    }
}
