/*
 * Carries the payment password to be checked; this class runs no validation on it.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestVerifyPaymentPassword extends RequestBody {

    private String password;
}
