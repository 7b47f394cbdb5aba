package net.misara.merchant.controller.payment.schema.payease;

import lombok.Data;

/**
 * Head of a PayEase order query reply. JAXB binds it through the Lombok-generated accessors, like
 * PayeaseOrderMessage; status "0" means the query succeeded.
 */
@Data
public class PayeaseOrderMessageHead {

    private String status;

    private String mid;
}
