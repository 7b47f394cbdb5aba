/*
 * A request body with no fields of its own; checkData presets FAIL_CHECK_DATA as the error code
 * and accepts every instance.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestCreateOrgBody extends RequestBody{


    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);

        return true;
    }

}
