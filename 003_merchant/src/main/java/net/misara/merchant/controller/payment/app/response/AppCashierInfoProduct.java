package net.misara.merchant.controller.payment.app.response;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * One product line of the cashier page.
 */
@Data
public class AppCashierInfoProduct implements Serializable {

    private String title;

    private BigDecimal amount;

    private String currency;

    private Integer count;
}
