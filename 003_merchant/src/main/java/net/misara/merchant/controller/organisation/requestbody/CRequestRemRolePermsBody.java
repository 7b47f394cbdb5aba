/*
 * Request body with no fields of its own; its check sets a failure code yet accepts every request.
 */
package net.misara.merchant.controller.organisation.requestbody;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

public class CRequestRemRolePermsBody extends RequestBody {

    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        return true;

    }

}
