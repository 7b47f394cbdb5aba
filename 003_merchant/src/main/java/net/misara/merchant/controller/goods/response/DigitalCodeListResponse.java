/*
 * Response that adds one map of virtual-goods lists to the result code inherited from
 * ResponseBody.
 */
package net.misara.merchant.controller.goods.response;

import java.util.List;
import java.util.Map;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.VirtualGoods;

@Data
public class DigitalCodeListResponse extends ResponseBody {

    // goods grouped by company
    private Map<String, List<VirtualGoods>> products;
}
