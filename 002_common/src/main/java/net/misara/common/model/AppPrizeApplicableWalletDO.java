/*
 * Pairs a raffle id with a wallet id as a serializable bean.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppPrizeApplicableWalletDO implements Serializable {
    private Integer raffleId;
    private String walletId;
}
