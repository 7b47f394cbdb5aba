/*
 * Response body that adds invoice_id, invoice_url, qrcode_pic and signature to the fields of
 * ResponseBody, with accessors generated by Lombok.
 */
package net.misara.merchant.controller.payment.invoice.Response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CResponseCreateInvoice extends ResponseBody {
    public String invoice_id;
    public String invoice_url;
    public String qrcode_pic;
    public String signature;
}
