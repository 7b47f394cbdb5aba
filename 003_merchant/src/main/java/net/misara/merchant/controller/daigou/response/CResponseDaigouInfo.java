/*
 * Response body describing one daigou order: its invoice, status, amounts and currency, rate, fee,
 * payment method, express entries and payer, with Lombok @Data generating accessors, equals and
 * toString.
 */
package net.misara.merchant.controller.daigou.response;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.daigou.request.CRequestCreateDaigou;

@Data
public class CResponseDaigouInfo extends ResponseBody {

    private String order_id;

    private String invoice_id;

    private String invoice_url;

    private String status;

    private String trans_amount;

    private String trans_currency;

    private String amount;

    private String cny_amount;

    private Integer manual_paid;

    /**
     * Each timestamp exists both as a raw Long and as a separate string field; nothing here keeps
     * the pair consistent.
     */
    private Long created_time;

    private String created_time_str;

    private Long modified_time;

    private String modified_time_str;

    private Long paid_time;

    private String paid_time_str;

    private BigDecimal rate;

    private BigDecimal fee;

    private String payment_method;

    /**
     * Reuses the request class's nested ExpressOrder type, so editing that request type also
     * changes this response.
     */
    private List<CRequestCreateDaigou.ExpressOrder> express;

    private String reference;

    private String payer;
}
