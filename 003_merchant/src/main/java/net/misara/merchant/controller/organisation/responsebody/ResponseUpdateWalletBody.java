/*
 * Response body for a wallet update with no payload fields; the MD5 setter ignores input and the
 * sign key name is empty.
 */
package net.misara.merchant.controller.organisation.responsebody;

import net.misara.merchant.controller.ResponseBody;

public class ResponseUpdateWalletBody extends ResponseBody {

    @Override
    public void setMD5Data(String md5Data) {

    }

    @Override
    public String SignKeyName() {
        return "";
    }
}
