/*
 * Carries one transaction as a flat row for download, with dates and times as separate strings.
 * Lombok's @Data generates the accessors, equals, hashCode and toString from the fields.
 */
package net.misara.common.domain;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class TransactionDownloadVO {

    private String create_date;

    private String create_time;

    private String misara_transaction_id;

    private String type;

    private String pay_method;

    private String reference;

    private BigDecimal amount;

    private String currency;

    /**
     * Held as a String, unlike amount and original_amount, which are BigDecimal.
     */
    private String amount_cny;

    private String wallet_name;

    private String status;

    private String order_id;

    private String product_name;

    private String update_date;

    private String update_time;

    private String user_name;

    private String user_id;

    private String wallet_id;

    private BigDecimal original_amount;

    private BigDecimal rate;

    private String coupon;

    private BigDecimal redemption_fee;
}
