/*
 * Holds an activity id and a prize configuration id; Lombok generates accessors, equality and both
 * constructors.
 */
package net.misara.merchant.controller.raffle.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProcessRedPacketRequest {
    private Integer raffleId; //活动id
    private Integer prizeItemId; //奖品配置id
}
