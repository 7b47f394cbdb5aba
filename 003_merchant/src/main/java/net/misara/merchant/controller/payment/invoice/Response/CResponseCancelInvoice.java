/*
 * Response type that adds no fields, so it carries only what ResponseBody defines.
 */
package net.misara.merchant.controller.payment.invoice.Response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CResponseCancelInvoice extends ResponseBody {
}
