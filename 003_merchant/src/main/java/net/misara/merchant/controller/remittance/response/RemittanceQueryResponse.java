package net.misara.merchant.controller.remittance.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

/**
 * A remittance's state. Its message is carried in the inherited message field.
 */
@Data
public class RemittanceQueryResponse extends ResponseBody {

    // remittance id
    private String id;

    private String transactionId;

    private Integer status;

    private String notes;

    // status name of the paying transaction
    private String paymentStatus;

    // 1 when the user must pass KYC first
    private int needKyc;
}
