/*
 * Response body wrapping one online store value; unlike the wallet bodies, its sign key name is
 * null rather than empty, and its MD5 setter ignores input.
 */
package net.misara.merchant.controller.organisation.responsebody;

import lombok.Data;

import net.misara.merchant.common.domain.OnlineStoreVO;
import net.misara.merchant.controller.ResponseBody;

@Data
public class ResponseOnlineStoreBody extends ResponseBody {

    private OnlineStoreVO onlineStore;

    @Override
    public void setMD5Data(String md5Data) {
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
