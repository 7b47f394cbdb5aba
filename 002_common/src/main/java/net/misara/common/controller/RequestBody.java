/*
 * Base for request bodies that validate themselves and carry a result code.
 */
package net.misara.common.controller;

import net.misara.common.domain.ResCode;

public abstract class RequestBody {
    public abstract boolean checkData();

    public void setErrorCode(ResCode rc) {
        errorCode = rc;
    }

    public ResCode getErrorCode() {
        return errorCode;
    }

    /**
     * Starts as FAIL_CHECK_DATA, so that code stands until a caller sets another.
     */
    private ResCode errorCode = ResCode.FAIL_CHECK_DATA;
}
