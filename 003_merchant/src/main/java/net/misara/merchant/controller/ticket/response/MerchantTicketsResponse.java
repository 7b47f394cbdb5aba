/*
 * A ResponseBody wrapping one PageResult of VirtualGoodsOrder rows; Lombok's builder sets only
 * page and leaves the inherited fields at their defaults.
 */
package net.misara.merchant.controller.ticket.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.VirtualGoodsOrder;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MerchantTicketsResponse extends ResponseBody {

    private PageResult<VirtualGoodsOrder> page;
}
