package net.misara.merchant.controller.goods.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class GoodsBuyResponse extends ResponseBody {

    // id of the created virtual goods order
    private String order;
}
