/*
 * Stores carts and their items, with each cart keyed by a user id and business id pair and each
 * item keyed by its cart id and ticket id. A caller looks up or inserts the cart, then reads,
 * inserts or updates items by cart id. updateAppCartUserId moves a cart from a temporary user id
 * to a real one. Deleting carts does not touch their items, so a caller must read the cart id
 * first and remove its items by that id.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppCartDO;
import net.misara.common.model.AppCartItemDO;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppCartMapper {

    /**
     * MyBatis throws if several carts share the user and business pair;
     * getAppCartsByUserIdAndBusinessId reads the same rows as a list.
     */
    @Select("select * from d_app_carts where user_id = #{userId} and business_id = #{businessId}")
    AppCartDO getAppCartByUserIdAndBusinessId(@Param("userId") String userId, @Param("businessId") Integer businessId);

    /**
     * Returns the inserted row count; created_on comes from the record, not the database.
     */
    @Insert("insert into d_app_carts(user_id, business_id, created_on) values(#{userId}, #{businessId}, #{createdOn})")
    @Options(useGeneratedKeys = true)
    int insertAppCart(AppCartDO record);

    /**
     * Only the cart for the given business is moved; the return value is the number of carts
     * changed, which is 0 when the temporary id has none.
     */
    @Update("update d_app_carts set user_id = #{userId} where user_id = #{tempUserId} and business_id = #{businessId}")
    int updateAppCartUserId(@Param("userId") String userId, @Param("tempUserId") String tempUserId, @Param("businessId") Integer businessId);

    @Select("select * from d_app_cart_items where cart_id = #{cartId}")
    List<AppCartItemDO> getAppCartItemsByCartId(@Param("cartId") Integer cartId);

    /**
     * Counts only items with a positive quantity whose ticket exists and is enabled, because the
     * implicit join drops items with no ticket row.
     */
    @Select("select count(ci.id) from d_app_cart_items ci, d_tickets t where ci.cart_id = #{cartId} and ci.quantity > 0 and ci.ticket_id = t.id and t.enabled = 1")
    int countCartItemsWithEnabledTicketsByCartId(@Param("cartId") Integer cartId);

    /**
     * Returns null when the cart has no item for this ticket.
     */
    @Select("select * from d_app_cart_items where cart_id = #{cartId} and ticket_id = #{ticketId}")
    AppCartItemDO getAppCartItemByCartIdAndTicketId(@Param("cartId") Integer cartId, @Param("ticketId") String ticketId);

    @Insert("insert into d_app_cart_items(cart_id, ticket_id, quantity, remarks, created_on) values(#{cartId}, #{ticketId}, #{quantity}, #{remarks}, #{createdOn})")
    @Options(useGeneratedKeys = true)
    int insertAppCartItem(AppCartItemDO record);

    /**
     * Overwrites both quantity and remarks on the row that matches the record's cartId and
     * ticketId, not its item id.
     */
    @Update("update d_app_cart_items set quantity = #{quantity}, remarks = #{remarks}, updated_on = #{updatedOn} where cart_id = #{cartId} and ticket_id = #{ticketId}")
    int updateAppCartItemQuantityByCartIdAndTicketId(AppCartItemDO record);

    @Select("select * from d_app_carts where user_id = #{userId} and business_id = #{businessId}")
    List<AppCartDO> getAppCartsByUserIdAndBusinessId(@Param("userId") String userId, @Param("businessId") Integer businessId);

    /**
     * Deletes only cart rows; items stay until removeAppCartItemsByCartId runs with each deleted
     * cart's id.
     */
    @Delete("delete from d_app_carts where user_id = #{userId} and business_id = #{businessId}")
    int removeAppCartsByUserIdAndBusinessId(@Param("userId") String userId, @Param("businessId") Integer businessId);

    /**
     * Returns the number of items removed, which is 0 for an empty cart.
     */
    @Delete("delete from d_app_cart_items where cart_id = #{cartId}")
    int removeAppCartItemsByCartId(@Param("cartId") Integer cartId);
}
