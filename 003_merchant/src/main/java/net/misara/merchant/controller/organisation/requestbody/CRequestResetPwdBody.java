/*
 * Carries the email for a password reset, and checkData passes only when
 * InputValidation.checkEmail accepts the address.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.util.InputValidation;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestResetPwdBody extends RequestBody {

    private String email;

    @Override
    public boolean checkData() {
        return InputValidation.checkEmail(email);
    }
}
