/*
 * Response body that carries a list of withdrawal orders; as in the withdrawal response,
 * setMD5Data ignores its argument and SignKeyName returns null.
 */
package net.misara.merchant.controller.finance.responsebody;

import java.util.List;

import lombok.Data;

import net.misara.common.model.WithdrawMoneyOrder;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ResponseWithdrawMoneyOrdersBody extends ResponseBody {
    List<WithdrawMoneyOrder> withdrawMoneyOrders;

    @Override
    public void setMD5Data(String md5) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
