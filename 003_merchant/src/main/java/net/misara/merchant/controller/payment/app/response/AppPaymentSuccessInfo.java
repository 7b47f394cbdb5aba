package net.misara.merchant.controller.payment.app.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One labelled line of the payment success page. The all-args constructor takes the fields in
 * declaration order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AppPaymentSuccessInfo implements Serializable {

    private String name;

    private String value;

    // how the value is shown, e.g. "text" or "date"
    private String type;

    // true for lines shown with emphasis, such as coupon discounts
    private boolean highlight;
}
