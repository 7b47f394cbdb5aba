/*
 * Wraps a list of MerchantRedemptionPrizeResponse entries in a ResponseBody subclass; Lombok
 * generates accessors, equality and both constructors.
 */
package net.misara.merchant.controller.raffle.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.misara.merchant.controller.ResponseBody;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MerchantRedemptionPrizesResponse extends ResponseBody {
    private List<MerchantRedemptionPrizeResponse> prizes;
}
