/*
 * Carries a user's new name, role id and wallet list. checkData presets FAIL_CHECK_DATA and
 * validates only userName through InputValidation.checkName; roleId and wallets pass unchecked.
 */
package net.misara.merchant.controller.organisation.requestbody;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.common.util.InputValidation;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestModifyUserBody extends RequestBody {
    private String userName;
    private int roleId;
    /**
     * The annotation maps the JSON key "wallets" to this field.
     */
    @JsonProperty(value = "wallets")
    private List<String> wallets;

    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        // When the name check fails, the error code is set to FAIL_EMAIL_FORMAT rather than a
        // name-specific code.
        if(!InputValidation.checkName(userName)){
            setErrorCode(ResCode.FAIL_EMAIL_FORMAT);
            return false;
        }

        return true;
    }
}
