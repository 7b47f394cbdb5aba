/*
 * Pairs a prize id with a wallet id as a serializable bean.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppPrizeRedemptionWalletDO implements Serializable {
    private Integer prizeId;
    private String walletId;
}
