/*
 * Request body with no fields of its own; its check records a failure code but returns true for
 * every request.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestRoleListBody extends RequestBody {

    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        return true;

    }

}
