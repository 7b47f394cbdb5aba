/*
 * Internal request to verify a user's direct-debit bank account by its number and holder name,
 * sent with an account and a password.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class AppDDVerifyRequest extends RequestBody {

    private String account;

    private String password;

    private String userId;

    private String accountNumber;

    private String holderName;
}
