/*
 * Request body for resetting a password by phone. It holds the phone number, the phone code and
 * the new password, and it rejects the request when any one of the three is missing.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class CRequestRestPwdByPhoneBody extends RequestBody {
    private String phoneNum;
    private String phoneCode;
    private String newPassword;

    @Override
    public boolean checkData() {
        // Blank means null, empty or whitespace only, so any single blank field rejects the whole
        // request.
        if (StringUtils.isBlank(phoneNum) || StringUtils.isBlank(phoneCode) || StringUtils.isBlank(newPassword)) {
            return false;
        }
        return true;
    }

}
