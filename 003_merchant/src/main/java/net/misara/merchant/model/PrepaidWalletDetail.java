/*
 * Every amount, balance and rate is a BigDecimal so values keep their exact decimal scale;
 * prepaidWalletCode ties the row to a wallet by its code rather than by its numeric id.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_prepaid_wallet_detail: one movement on a prepaid wallet. Dates are
 * "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class PrepaidWalletDetail {

    private Integer id;
    /**
     * type is free text rather than an enum, so any value the column holds is accepted.
     */
    private String type;
    private String prepaidWalletCode;
    private String transactionId;
    private String paymentMethod;
    private String currency;
    private String userId;
    private String userName;
    private String reference;
    private BigDecimal transactionAmount;
    private BigDecimal originalAmount;
    private BigDecimal prepaidAmount;
    private BigDecimal creditBalance;
    private BigDecimal prepaidBalance;
    private BigDecimal costRate;
    private BigDecimal priceRate;
    private BigDecimal net;
    private String createDate;
    private String modifyDate;

}
