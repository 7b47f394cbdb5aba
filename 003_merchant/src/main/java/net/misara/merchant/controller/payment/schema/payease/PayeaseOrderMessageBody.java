package net.misara.merchant.controller.payment.schema.payease;

import lombok.Data;

/**
 * Body of a PayEase order query reply, bound through the Lombok-generated accessors.
 */
@Data
public class PayeaseOrderMessageBody {

    private PayeaseOrder order;
}
