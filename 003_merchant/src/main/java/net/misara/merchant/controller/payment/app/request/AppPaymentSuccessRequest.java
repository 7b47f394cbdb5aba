/*
 * Carries what the app sends after a payment to load the success page: the transaction, the order,
 * and which flow it was.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class AppPaymentSuccessRequest extends RequestBody {

    private String transactionId;

    private String orderId;

    /**
     * static, virtual_good, invoice or fx
     */
    private String type;

    private Integer version;
}
