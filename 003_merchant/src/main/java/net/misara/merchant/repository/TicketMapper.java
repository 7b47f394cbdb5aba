/*
 * Reads tickets, ticket sessions and future session dates, and adjusts ticket stock. The list
 * lookups expand a Java list into an SQL in clause through MyBatis foreach, with one placeholder
 * per element.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.TicketDO;
import net.misara.common.model.TicketSessionAvailableDateDO;
import net.misara.common.model.TicketSessionDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TicketMapper {

    @Select("select * from d_tickets where business_id = #{businessId} order by id")
    List<TicketDO> getTicketsByBusinessId(Integer businessId);

    /**
     * Joins goods through detail_id and keeps only the listed categories; because it is an inner
     * join, a ticket without such a good gives null.
     */
    @Select("select  dt.*, dvg.price from  d_tickets dt "
            + "inner join d_virtual_goods dvg on  "
            + "dt.id = dvg.detail_id where  dvg.category in (3, 6, 11) and dt.id = #{id}")
    TicketDO getTicketsById(String id);

    /**
     * Joins goods through virtual_good_id with a left join, so tickets lacking a good still come
     * back with a null price; ids [5,7] expand to in (?,?).
     */
    @Select("<script>" + "select dt.*, vg.price as price from d_tickets dt "
            + " left join d_virtual_goods vg on dt.virtual_good_id = vg.id "
            + " where dt.id in "
            + "  <foreach item=\"item\" index=\"index\" collection=\"ids\""
            + " open=\"(\" separator=\",\" close=\")\"> "
            + "    #{item}" + "  </foreach>" + " order by dt.id" + "</script>")
    List<TicketDO> getTicketsByIds(@Param("ids") List<String> ids);

    @Select("<script>" + "select * from d_ticket_sessions where id in "
            + "  <foreach item=\"item\" index=\"index\" collection=\"ids\""
            + " open=\"(\" separator=\",\" close=\")\"> "
            + "    #{item}" + "  </foreach>" + " order by id" + "</script>")
    List<TicketSessionDO> getTicketSessionsByIds(@Param("ids") List<Integer> ids);

    @Select("select * from d_ticket_sessions where business_id = #{businessId} order by id")
    List<TicketSessionDO> getTicketSessionsByBusinessId(@Param("businessId") Integer businessId);

    @Select("<script>" + "select * from d_ticket_sessions where business_id in "
            + "  <foreach item=\"item\" index=\"index\" collection=\"businessIds\""
            + " open=\"(\" separator=\",\" close=\")\"> " + "    #{item}" + "  </foreach>"
            + " order by id" + "</script>")
    List<TicketSessionDO> getTicketSessionsByBusinessIds(
            @Param("businessIds") List<Integer> businessIds);

    /**
     * The strict greater-than leaves out a date equal to currentDate, and results are ordered by
     * date.
     */
    @Select("select * from d_ticket_session_available_dates where ticket_session_id = #{ticketSessionId} "
            + "and date > #{currentDate} order by date")
    List<TicketSessionAvailableDateDO> getTicketSessionAvailableDatesByTicketSessionId(
            @Param("ticketSessionId") Integer ticketSessionId,
            @Param("currentDate") String currentDate);

    /**
     * Changes stock in one statement, so concurrent calls add up; a negative quantity lowers
     * stock, and an unknown id returns 0.
     */
    @Update("update d_tickets set stock_quantity = stock_quantity + #{quantity} where id = #{ticketId}")
    int updateTicketStockQuantity(@Param("ticketId") String ticketId,
            @Param("quantity") Integer quantity);

}
