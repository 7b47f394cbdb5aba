package net.misara.merchant.controller.goods.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class GoodsBuyRequest extends RequestBody {

    // virtual goods id
    private Integer id;

    // a missing quantity means 1
    private Integer quantity;

    @Override
    public boolean checkData() {
        return id != null;
    }
}
