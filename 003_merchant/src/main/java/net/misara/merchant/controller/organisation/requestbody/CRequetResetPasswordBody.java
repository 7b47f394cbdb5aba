/*
 * Request body carrying the old and new password. Its check applies a character-class rule to the
 * new password only. It counts uppercase, lowercase, digit and other characters, then checks
 * upper, lower and digit in that order. The first class with no characters sets its own error code
 * and rejects the request.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Component
@Data
public class CRequetResetPasswordBody extends RequestBody {

    public String old_pass;

    public String new_pass;

    @Override
    public boolean checkData() {
        int upperNum = 0;
        int lowerNum = 0;
        int intNum = 0;
        int otherNum = 0;
        // A null new_pass skips the loop, leaves every count at zero, and so fails the uppercase
        // check first.
        for (int i = 0; new_pass != null && i < new_pass.length(); i++) {
            // The bounds are inclusive ASCII ranges, 'A' to 'Z', so a letter outside ASCII such as
            // 'É' counts as other.
            if (new_pass.charAt(i) > 'A' - 1 && new_pass.charAt(i) < 'Z' + 1) {
                upperNum++;
            } else if (new_pass.charAt(i) > 'a' - 1 && new_pass.charAt(i) < 'z' + 1) {
                lowerNum++;
            } else if (new_pass.charAt(i) > '0' - 1 && new_pass.charAt(i) < '9' + 1) {
                intNum++;
            } else {
                otherNum++;
            }
        }

        // The first missing class decides the code. "abc1" fails here, while "Abc1" passes all
        // three checks.
        if (upperNum <= 0) {
            setErrorCode(ResCode.FAIL_PASSWORD_MUST_HAS_UPPER_CHAR);
            return false;

        }

        if (lowerNum <= 0) {
            setErrorCode(ResCode.FAIL_PASSWORD_MUST_HAS_LOWER_CHAR);
            return false;

        }
        if (intNum <= 0) {
            setErrorCode(ResCode.FAIL_PASSWORD_MUST_HAS_DIGIT);
            return false;

        }
        return true;
    }

}
