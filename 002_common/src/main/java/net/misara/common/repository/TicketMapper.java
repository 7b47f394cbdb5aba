package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.TicketDO;
import net.misara.common.model.TicketSessionAvailableDateDO;
import net.misara.common.model.TicketSessionDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

/**
 * getTicketsByBusinessId includes disabled tickets and orders by id. The other ticket reads keep
 * enabled = 1 and order by queue. getClawCraneTicketsBySessionId matches the same rows as
 * getEnabledTicketsBySessionId but with no ordering. Ticket ids are bound as String and session
 * ids as Integer. Every "in" list must hold at least one value. getTicketSessionsByBusinessIds
 * orders by id, while the single-business read orders by queue. updateTicketStockQuantity adds
 * quantity to the current stock in one statement, so a negative quantity subtracts: stock 5 with
 * quantity -2 leaves 3. No lower bound is applied, so stock 3 with quantity -5 gives -2. It
 * returns 0 when no ticket has the id.
 */
@Repository
@Mapper
public interface TicketMapper {

  /**
   * Get tickets by business ID.
   * @param businessId
   * @return
   */
  @Select("select * from d_tickets where business_id = #{businessId} order by id")
  List<TicketDO> getTicketsByBusinessId(Integer businessId);

  /**
   * Get enabled tickets by business ID.
   * @param businessId
   * @return
   */
  @Select("select * from d_tickets where business_id = #{businessId} and enabled = 1"
          + " order by queue asc")
  List<TicketDO> getEnabledTicketsByBusinessId(@Param("businessId") Integer businessId);

  /**
   * Get enabled tickets by session ID.
   * @param sessionId
   * @return
   */
  @Select("select * from d_tickets where session_id = #{sessionId}"
          + " and enabled = 1 order by queue asc")
  List<TicketDO> getEnabledTicketsBySessionId(@Param("sessionId") Integer sessionId);

  /**
   * Count enabled tickets by session ID.
   * @param sessionId
   * @return
   */
  @Select("select count(1) from d_tickets where session_id = #{sessionId} and enabled = 1")
  int countEnabledTicketsBySessionId(@Param("sessionId") Integer sessionId);

  /**
   * Get an enabled ticket by ID.
   * @param id
   * @return
   */
  @Select("select * from d_tickets where enabled = 1 and id = #{id}")
  TicketDO getEnabledTicketById(@Param("id") String id);

  /**
   * Get enabled tickets by IDs.
   * @param ids
   * @return
   */
  @Select("<script>select * from d_tickets where enabled = 1 and id in"
          + "   <foreach item=\"item\" index=\"index\" collection=\"ids\""
          + " open=\"(\" separator=\",\" close=\")\">"
          + "     #{item}"
          + "   </foreach> order by queue asc"
          + "</script>")
  List<TicketDO> getEnabledTicketsByIds(@Param("ids") List<String> ids);

  /**
   * Get ticket sessions by IDs.
   * @param ids
   * @return
   */
  @Select("<script>select * from d_ticket_sessions where id in"
          + "   <foreach item=\"item\" index=\"index\" collection=\"ids\""
          + " open=\"(\" separator=\",\" close=\")\">"
          + "     #{item}"
          + "   </foreach> order by queue asc"
          + "</script>")
  List<TicketSessionDO> getTicketSessionsByIds(@Param("ids") List<Integer> ids);

  /**
   * Get ticket sessions by business ID.
   * @param businessId
   * @return
   */
  @Select("select * from d_ticket_sessions where business_id = #{businessId} order by queue asc")
  List<TicketSessionDO> getTicketSessionsByBusinessId(@Param("businessId") Integer businessId);

  /**
   * Get ticket sessions by business IDs.
   * @param businessIds
   * @return
   */
  @Select("<script>select * from d_ticket_sessions where business_id in"
          + "   <foreach item=\"item\" index=\"index\" collection=\"businessIds\""
          + " open=\"(\" separator=\",\" close=\")\">"
          + "     #{item}"
          + "   </foreach> order by id"
          + "</script>")
  List<TicketSessionDO> getTicketSessionsByBusinessIds(
      @Param("businessIds") List<Integer> businessIds);

  /**
   * Get available ticket session dates by ticket session ID.
   * @param ticketSessionId
   * @param currentDate
   * @return
   */
  @Select("select * from d_ticket_session_available_dates where ticket_session_id ="
          + " #{ticketSessionId} and date > #{currentDate} order by date")
  List<TicketSessionAvailableDateDO> getTicketSessionAvailableDatesByTicketSessionId(
      @Param("ticketSessionId") Integer ticketSessionId, @Param("currentDate") String currentDate);

  /**
   * Get enabled claw crane tickets by session ID.
   * @param sessionId
   * @return
   */
  @Select("select * from d_tickets where session_id = #{sessionId} and enabled = 1")
  List<TicketDO> getClawCraneTicketsBySessionId(@Param("sessionId") Integer sessionId);

  /**
   * Update ticket stock quantity.
   * @param ticketId
   * @param quantity
   * @return
   */
  @Update("update d_tickets set stock_quantity = stock_quantity + #{quantity} where id = #{ticketId}")
  int updateTicketStockQuantity(@Param("ticketId") String ticketId, @Param("quantity") Integer quantity);

}
