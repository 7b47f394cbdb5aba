/*
 * Response body carrying an invoice_id and invoice_url; Lombok @Data generates its accessors.
 */
package net.misara.merchant.controller.daigou.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class CResponseSendDaigou extends ResponseBody {

    private String invoice_id;

    private String invoice_url;
}
