package net.misara.merchant.controller.payment.schema;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Wallet data shown on a static QR payment page. charge is the margin as a percentage.
 */
@Data
public class StaticQRPayData {

    private String userId;
    private String userName;
    private String accountCode;
    private String accountName;
    private String currency;
    private String orgCurrency;
    private BigDecimal rate;
    private BigDecimal charge;
}
