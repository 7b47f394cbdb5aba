/*
 * Result of sending an invoice: its id, the link it can be shared by, and its amount with the
 * wallet's currency id.
 */
package net.misara.merchant.controller.invoice.response;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class SendInvoiceResponse extends ResponseBody {

    // invoice id
    private String id;

    private String sharedLink;

    private BigDecimal amount;

    // currency id of the wallet
    private Integer currency;
}
