/*
 * Fetches the ticket agent for a merchant, either directly or starting from a business id.
 */
package net.misara.merchant.repository;

import net.misara.common.model.TicketAgentDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TicketAgentMapper {

    @Select("select * from d_ticket_agents where merchant_id = #{merchantId}")
    TicketAgentDO getAgentByMerchantId(@Param("merchantId") Integer merchantId);

    /**
     * Walks business to wallet_id, then wallet code to organisation_id, and uses that as
     * merchant_id; a missing business makes the comparison null, so no agent is returned.
     */
    @Select("select * from d_ticket_agents where merchant_id = (select organisation_id from d_wallet where code = (select wallet_id from d_businesses where id = #{businessId}))")
    TicketAgentDO getAgentByBusinessId(@Param("businessId") Integer businessId);

}
