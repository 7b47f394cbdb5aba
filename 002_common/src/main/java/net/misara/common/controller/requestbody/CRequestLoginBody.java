package net.misara.common.controller.requestbody;

import lombok.Data;
import net.misara.common.controller.RequestBody;
import net.misara.common.domain.ResCode;

import org.apache.commons.lang.StringUtils;

@Data
public class CRequestLoginBody extends RequestBody {
    private String email;
    private String phone;
    private String password;
    /**
     * True when the login comes from the app, which may log in by phone.
     */
    private boolean app;

    /**
     * Needs a password and an account: an email, or a phone number when logging in from the app.
     */
    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        if (StringUtils.isBlank(password)) {
            return false;
        }
        if (StringUtils.isBlank(email) && !(app && StringUtils.isNotBlank(phone))) {
            return false;
        }
        return true;
    }
}
