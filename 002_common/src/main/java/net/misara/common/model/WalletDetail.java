package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * One balance change of a wallet (d_wallet_detail): the balances after the change and the order
 * that caused it.
 */
@Data
public class WalletDetail implements Serializable {
    private String code;
    private Integer currency;
    private BigDecimal availableBalance;
    private BigDecimal unavailableBalance;
    private String transactionId;
    private String transactionType;
    private BigDecimal transactionAmount;
    private String createDate;
}
