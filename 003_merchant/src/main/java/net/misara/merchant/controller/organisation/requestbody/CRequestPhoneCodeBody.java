/*
 * Carries a phone number for a phone-code request, and checkData accepts it only when it is not
 * null, empty or whitespace-only.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class CRequestPhoneCodeBody extends RequestBody {

    private String phoneNum;

    @Override
    public boolean checkData() {
        return StringUtils.isNotBlank(phoneNum);
    }
}
