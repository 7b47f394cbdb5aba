package net.misara.common.controller.requestbody;

import java.util.List;

import lombok.Data;
import net.misara.common.controller.RequestBody;
import net.misara.common.domain.ResCode;
import net.misara.common.util.InputValidation;

@Data
public class CRequestAddUserBody extends RequestBody {
    private String userName;
    private String email;
    private int roleId;
    private List<String> wallets;

    /**
     * Checks the name and the email format; the wallets and the role are checked by the caller.
     */
    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        if (!InputValidation.checkName(userName)) {
            return false;
        }
        if (!InputValidation.checkEmail(email)) {
            setErrorCode(ResCode.FAIL_EMAIL_FORMAT);
            return false;
        }
        return true;
    }
}
