/*
 * Serializable Lombok data object holding a redeem code with its user, prize id and redemption
 * time; fields are package-private, with accessors generated by @Data.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AppRedeemablePrizeCode implements Serializable {
    Integer id;
    String redeemCode;
    String userId;
    Integer prizeId;
    String redemptionTime;
}
