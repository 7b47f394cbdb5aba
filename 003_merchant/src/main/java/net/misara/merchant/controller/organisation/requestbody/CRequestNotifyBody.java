/*
 * Request body that carries six on/off notification settings in a nested holder. Its check accepts
 * any content, and it sets a failure error code before returning true.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Component
@Data
public class CRequestNotifyBody extends RequestBody {

    private Notify notifications = new Notify();

    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        return true;

    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing body. The field initializer
     * supplies one, with every flag false.
     */
    @Component
    @Data
    public class Notify {
        private boolean invoice;
        private boolean settlement;
        private boolean online;
        private boolean system;
        private boolean activity;
        private boolean account;
    }

}
