/*
 * Base for request payloads: checkData accepts everything and fixData does nothing unless
 * overridden, while errorCode starts at FAIL_CHECK_DATA.
 */
package net.misara.merchant.controller;

import net.misara.common.domain.ResCode;

public class RequestBody {
    public boolean checkData() {
        return true;
    }

    public void fixData() {
    }

    public void setErrorCode(ResCode rc) {
        this.errorCode = rc;
    }

    public ResCode getErrorCode() {
        return this.errorCode;
    }

    private ResCode errorCode = ResCode.FAIL_CHECK_DATA;
}
