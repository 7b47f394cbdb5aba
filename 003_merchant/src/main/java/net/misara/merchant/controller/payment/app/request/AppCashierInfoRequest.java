/*
 * Carries what the app sends to load a cashier page: type picks the flow, and the other fields
 * describe the payee and payment, with no validation in this class.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class AppCashierInfoRequest extends RequestBody {

    /**
     * static, virtual_good, invoice or fx
     */
    private String type;

    private String walletId;

    private Double amount;

    private String orderId;

    private Integer receiverId;

    private String businessName;

    private String notes;

    private Integer version;
}
