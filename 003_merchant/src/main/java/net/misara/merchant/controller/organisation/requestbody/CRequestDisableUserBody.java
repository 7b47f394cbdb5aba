/*
 * Carries a single disabled flag; checkData presets FAIL_CHECK_DATA and always returns true, so
 * either flag value is accepted.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestDisableUserBody extends RequestBody {
    /**
     * This is a primitive, so it is never null and defaults to false.
     */
    private boolean disabled;

    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        return true;
    }
}
