package net.misara.merchant.controller.organisation.requestbody;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

public class CRequestUserListBody extends RequestBody {

    @Override
    public boolean checkData() {
        // Returns false for every request, with FAIL_CHECK_DATA as the error code.
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        return false;

    }

}
