package net.misara.common.controller.requestbody;

import lombok.Data;
import net.misara.common.controller.RequestBody;
import net.misara.common.domain.ResCode;

import org.apache.commons.lang.StringUtils;

@Data
public class CRequestRegisterBody extends RequestBody {
    private String email;
    private String password;
    private boolean individual;
    /**
     * Currency code as text; it must hold an integer.
     */
    private String currency;
    private String companyName;
    private String userName;
    private String phoneNum;
    private String phoneCode;
    private Boolean app;
    private Integer invitationCode;

    /**
     * Needs a password, a numeric currency and an email or a phone number. The formats of email
     * and password are checked when the user is registered.
     */
    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        if (StringUtils.isBlank(password)) {
            return false;
        }
        if (StringUtils.isBlank(currency) || !StringUtils.isNumeric(currency) || currency.length() > 9) {
            return false;
        }
        if (StringUtils.isBlank(email) && StringUtils.isBlank(phoneNum)) {
            return false;
        }
        return true;
    }
}
