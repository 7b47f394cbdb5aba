package net.misara.merchant.controller.payment.schema;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.merchant.controller.ResponseBody;

/**
 * Order status as answered to a merchant query. status is "paid", "pending" or "failed"; the
 * signature covers merchant_reference, payment_method, status, currency and amount.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class MerchantQueryOrderResponse extends ResponseBody {

    private String transaction_id;
    private String order_id;
    private String merchant_reference;
    private String payment_method;
    private String status;
    private String currency;
    private BigDecimal amount;
    private BigDecimal amount_cny;
    private BigDecimal rate;
    private String pay_time;
    private String signature;
}
