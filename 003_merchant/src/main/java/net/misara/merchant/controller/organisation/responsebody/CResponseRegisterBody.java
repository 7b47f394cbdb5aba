/*
 * Empty response for registration; setMD5Data ignores its argument and SignKeyName returns an
 * empty string.
 */
package net.misara.merchant.controller.organisation.responsebody;

import net.misara.merchant.controller.ResponseBody;

public class CResponseRegisterBody extends ResponseBody {

    @Override
    public void setMD5Data(String md5) {

    }

    @Override
    public String SignKeyName() {
        return "";
    }
}
