package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.TicketAgentDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

/**
 * The lookups chain through scalar subqueries, business to wallet code to organisation to agent.
 * Each "=" subquery must yield at most one row or the database errors, and a missing link gives
 * null. In getAgentsByVirtualGoodIds, group by ta.id collapses duplicates: three goods under one
 * organisation return one agent. vgIds must be non-empty.
 */
@Repository
@Mapper
public interface TicketAgentMapper {

  /**
   * Get an agent by merchant ID.
   * @param merchantId
   * @return
   */
  @Select("select * from d_ticket_agents where merchant_id = #{merchantId}")
  TicketAgentDO getAgentByMerchantId(@Param("merchantId") Integer merchantId);

  /**
   * Get an agent by wallet ID.
   * @param walletId
   * @return
   */
  @Select("select * from d_ticket_agents where merchant_id ="
          + " (select organisation_id from d_wallet where code = #{walletId})")
  TicketAgentDO getAgentByWalletId(@Param("walletId") String walletId);

  /**
   * Get an agent by business ID.
   * @param businessId
   * @return
   */
  @Select("select * from d_ticket_agents where merchant_id ="
          + " (select organisation_id from d_wallet where code ="
          + " (select wallet_id from d_businesses where id = #{businessId}))")
  TicketAgentDO getAgentByBusinessId(@Param("businessId") Integer businessId);

  /**
   * Get agents by virtual good IDs.
   * @param vgIds
   * @return
   */
  @Select("<script>"
          + "select ta.* from d_ticket_agents ta, d_wallet w, d_virtual_goods vg where vg.id in "
          + "   <foreach item=\"item\" index=\"index\" collection=\"vgIds\""
          + " open=\"(\" separator=\",\" close=\")\">"
          + "     #{item}"
          + "   </foreach>"
          + "  and vg.wallet_id = w.code and w.organisation_id = ta.merchant_id "
          + "  group by ta.id"
          + "</script>")
  List<TicketAgentDO> getAgentsByVirtualGoodIds(@Param("vgIds") List<Integer> vgIds);

}
