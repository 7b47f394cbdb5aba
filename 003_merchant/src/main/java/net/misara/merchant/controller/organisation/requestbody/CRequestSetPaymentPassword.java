package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestSetPaymentPassword extends RequestBody {

    private String newPassword;

    // needed only when a payment password is already set
    private String oldPassword;
}
