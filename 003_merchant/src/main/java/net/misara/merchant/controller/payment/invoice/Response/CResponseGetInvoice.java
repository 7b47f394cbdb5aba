/*
 * Holds the data returned for one invoice as a flat set of public fields. Lombok's @Data adds
 * accessors, equals, hashCode and toString, and @Component registers the class with Spring, which
 * by default keeps one shared instance.
 */
package net.misara.merchant.controller.payment.invoice.Response;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Data;
import net.misara.common.domain.InvoiceAttachment;
import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CResponseGetInvoice extends ResponseBody {
    public String token;
    public String status;
    public String paid_method;
    public BigDecimal refund_amount;
    public Integer open_count;
    /**
     * Times are kept as plain strings, so no parsing or format is enforced here.
     */
    public String paid_time;
    public String created_time;
    public Integer max_open_count;
    public String user_id;
    public String wallet_id;
    public String wallet_name;
    public String currency;
    public Integer organisation_id;
    public String organisation;
    public BigDecimal amount;
    public String product_name;
    public String period_time;
    public String customer_order_id;
    public String customer_reference;
    public String return_url;
    public String notify_url;
    public String signature;
    public String invoice_id;
    public String invoice_url;
    public List<String> payment_methods;
    public String payer;
    public String payee;
    public List<InvoiceAttachment> attachments;
    public Map<String, BigDecimal> margins;
    public String return_query;
    /**
     * This is a primitive, so it reads 0 when never set, whereas the boxed Integer counts above
     * stay null.
     */
    public int individual;
}
