/*
 * Request body holding one passport string, which is valid only when it is not blank.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Data
public class CRequestRealNameBody extends RequestBody {

    private String passport;

    @Override
    public boolean checkData() {
        // Blank covers null, empty and whitespace-only, so " " is rejected like null.
        if (StringUtils.isBlank(passport)) {
            return false;
        }
        return true;
    }

}
