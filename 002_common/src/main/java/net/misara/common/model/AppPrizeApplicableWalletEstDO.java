/*
 * Same raffle id and wallet id pair as AppPrizeApplicableWalletDO, but as a separate type.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppPrizeApplicableWalletEstDO implements Serializable {
    private Integer raffleId;
    private String walletId;
}
