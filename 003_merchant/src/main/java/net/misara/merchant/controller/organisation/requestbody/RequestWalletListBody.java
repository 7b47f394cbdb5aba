/*
 * Request body with no fields; checkData sets FAIL_CHECK_DATA and then accepts every request.
 */
package net.misara.merchant.controller.organisation.requestbody;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

public class RequestWalletListBody extends RequestBody {
    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        return true;
    }
}
