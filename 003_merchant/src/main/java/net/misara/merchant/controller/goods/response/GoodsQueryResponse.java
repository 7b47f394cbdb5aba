/*
 * Carries one page of virtual goods orders back to the caller, alongside the common response
 * fields.
 */
package net.misara.merchant.controller.goods.response;

import lombok.Data;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.VirtualGoodsOrder;

@Data
public class GoodsQueryResponse extends ResponseBody {

    private PageResult<VirtualGoodsOrder> page;
}
