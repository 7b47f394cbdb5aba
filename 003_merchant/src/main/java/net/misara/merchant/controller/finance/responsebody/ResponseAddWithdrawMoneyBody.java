/*
 * Response body that carries the id of a newly created withdrawal order; setMD5Data ignores its
 * input and SignKeyName returns null.
 */
package net.misara.merchant.controller.finance.responsebody;

import lombok.Data;

import net.misara.merchant.controller.ResponseBody;

@Data
public class ResponseAddWithdrawMoneyBody extends ResponseBody {
    private String withdrawMoneyOrderId;

    @Override
    public void setMD5Data(String md5) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
