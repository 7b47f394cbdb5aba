package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.util.InputValidation;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestUpdatePwdBody extends RequestBody {

    // true only asks whether the reset nonce is still valid
    private boolean ask;

    // reset nonce from the email link
    private String nonce;

    // the new password
    private String password;

    @Override
    public boolean checkData() {
        return InputValidation.checkPassword(password);
    }
}
