/*
 * Persists and queries virtual goods orders and computes the purchase totals used for per-item and
 * per-user limits. Orders are created with insert and linked to a transaction through updateTxnId.
 * Their status is moved on by update or updateStatus, and they are looked up by id, user or
 * transaction id. The merchant-facing ticket queries join orders to the transaction order table,
 * which scopes them to an organisation. The paged list and its count share their filters and must
 * stay aligned.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.VirtualGoodsOrder;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface VirtualGoodsOrderMapper {
    /**
     * MySQL accepts VALUE as a synonym for VALUES. Every listed column comes from the bean's
     * property of the same camel-case name, and the returned value is the number of rows inserted.
     */
    @Insert("INSERT INTO d_virtual_goods_order(id, item_id, quantity, items, user_id, status, info, snapshot, category, shipping_fee, create_date, modify_date) " +
            "VALUE(#{id}, #{itemId}, #{quantity}, #{items}, #{userId}, #{status}, #{info}, #{snapshot}, #{category}, #{shippingFee}, #{createDate}, #{modifyDate})")
    int insert(VirtualGoodsOrder virtualGoodsOrder);

    /**
     * Scoping the lookup by user means the query returns null when the order exists but belongs to
     * someone else.
     */
    @Select("SELECT * FROM d_virtual_goods_order WHERE id=#{id} AND user_id=#{userId}")
    VirtualGoodsOrder selectOne(@Param("id") String id, @Param("userId") String userId);

    @Select("SELECT * FROM d_virtual_goods_order WHERE id=#{id}")
    VirtualGoodsOrder selectOneByOrderId(@Param("id") String id);

    /**
     * FOR UPDATE locks the order row until the surrounding transaction ends, so status changes
     * made in that transaction cannot interleave with another writer. It only holds the lock when
     * it runs inside a transaction. The aliases map the snake-case columns onto the bean's
     * camel-case properties.
     */
    @Select("SELECT id, item_id AS itemId, quantity, items, user_id AS userId, status, info, snapshot, create_date AS createDate, modify_date AS modifyDate, category, txn_id AS txnId, out_trade_no, shipping_fee AS shippingFee FROM d_virtual_goods_order " +
            "WHERE id=#{id} " +
            "FOR UPDATE")
    VirtualGoodsOrder selectOneForUpdate(@Param("id") String id);

    /**
     * The status is always limited to 1 or 3, and the optional status filter can only narrow that
     * further. For example, passing status 1 returns only status-1 orders, while passing status 2
     * returns nothing. The afterCreateDate comparison is strictly greater than. Results come
     * newest first and are paged with offset and pageSize.
     */
    @Select("<script>" +
            "SELECT * FROM d_virtual_goods_order " +
            "WHERE user_id=#{userId} and (status=1 or status=3) " +
            "<if test=\"category!=null\">and category=#{category} </if>" +
            "<if test=\"status!=null\">and status=#{status} </if>" +
            "<if test=\"promoItemId!=null\">and item_id=#{promoItemId} </if>" +
            "<if test=\"afterCreateDate!=null\">and create_date > #{afterCreateDate} </if>" +
            "ORDER BY create_date DESC " +
            "LIMIT #{offset},#{pageSize}" +
            "</script>"
    )
    List<VirtualGoodsOrder> selectByConditions(@Param("userId") String userId,
                                                     @Param("category") Integer category, @Param("afterCreateDate") String afterCreateDate,
                                                     @Param("status") Integer status, @Param("promoItemId") Integer promoItemId,
                                                     @Param("offset") Integer offset, @Param("pageSize") Integer pageSize);

    /**
     * Sums the quantities ordered for an item across all users. SUM gives null when no row
     * matches, which is why the return type is Integer and callers must handle null rather than
     * zero.
     */
    @Select("<script>SELECT SUM(quantity) FROM d_virtual_goods_order " +
            "WHERE item_id = #{promoItemId} " +
            "<if test=\"category!=null\">and category=#{category} </if>" +
            "<if test=\"statusList!=null\"> and status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item} " +
            "   </foreach></if></script>")
    Integer countAllBought(@Param("promoItemId") Integer promoItemId,
                           @Param("category") Integer category,
                           @Param("statusList") List<Integer> statusList);

    /**
     * This is the per-user variant of the quantity sum. It also returns null when the user has no
     * matching order, for instance when every order is outside statusList.
     */
    @Select("<script>SELECT SUM(quantity) FROM d_virtual_goods_order " +
            "WHERE user_id=#{userId} " +
            "<if test=\"statusList!=null\"> and status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item} " +
            "   </foreach></if>" +
            "<if test=\"category!=null\"> and category = #{category}</if>" +
            "<if test=\"promoItemId!=null\">and item_id = #{promoItemId} </if>" +
            "<if test=\"afterCreateDate!=null\">and create_date > #{afterCreateDate} </if>" +
            "</script>")
    Integer countAllBoughtPerUser(@Param("userId") String userId,
                                  @Param("statusList") List<Integer> statusList,
                                  @Param("category") Integer category,
                                  @Param("promoItemId") Integer promoItemId,
                                  @Param("afterCreateDate") String afterCreateDate);

    /**
     * Counts orders rather than summing quantities. COUNT yields 0 when nothing matches, so a
     * primitive int is safe here.
     */
    @Select("<script>SELECT COUNT(*) FROM d_virtual_goods_order " +
            "WHERE user_id=#{userId} " +
            "<if test=\"statusList!=null\"> and status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item} " +
            "   </foreach></if>" +
            "<if test=\"category!=null\"> and category = #{category}</if>" +
            "<if test=\"promoItemId!=null\">and item_id = #{promoItemId} </if>" +
            "<if test=\"afterCreateDate!=null\">and create_date > #{afterCreateDate} </if>" +
            "</script>")
    int countAllPerUser(@Param("userId") String userId,
                        @Param("statusList") List<Integer> statusList,
                        @Param("category") Integer category,
                        @Param("promoItemId") Integer promoItemId,
                        @Param("afterCreateDate") String afterCreateDate);

    /**
     * Only finds an order in categories 2, 3, 6 or 11. If more than one row matches the
     * transaction id, MyBatis throws instead of choosing one.
     */
    @Select("SELECT * FROM d_virtual_goods_order WHERE txn_id=#{txnId} AND category in (2,3,6,11)")
    VirtualGoodsOrder selectByTxnId(String txnId);

    /**
     * This lookup has no category restriction, unlike selectByTxnId.
     */
    @Select("select * from d_virtual_goods_order where txn_id = #{txnId}")
    VirtualGoodsOrder selectOneByTxnId(String txnId);

    /**
     * Counts the item's vouchers that have been assigned to an order.
     */
    @Select("select count(1) from d_virtual_good_vouchers where virtual_good_id = #{promoItemId} " +
            "  and virtual_good_order_id is not null")
    int countAllSold(@Param("promoItemId") Integer promoItemId);

    /**
     * Counts the item's vouchers that have a redemption date.
     */
    @Select("select count(1) from d_virtual_good_vouchers where virtual_good_id = #{promoItemId} " +
            "  and redemption_date is not null")
    int countAllUsed(@Param("promoItemId") Integer promoItemId);

    /**
     * Each non-null field adds an assignment with a trailing comma, and the modify_date assignment
     * always comes last to close the list. A null argument leaves that column unchanged, so this
     * method cannot write a null. It returns the number of rows changed.
     */
    @Update("<script>UPDATE d_virtual_goods_order " +
            "SET <if test=\"status!=null\">status=#{status},</if>" +
            "<if test=\"info!=null\">info=#{info},</if>" +
            "<if test=\"outTradeNo!=null\">out_trade_no=#{outTradeNo},</if>" +
            "modify_date=UTC_TIMESTAMP() " +
            "WHERE id=#{id}" +
            "</script>")
    int update(@Param("id") String id, @Param("outTradeNo") String outTradeNo, @Param("status") Integer status, @Param("info") String info);

    /**
     * Matches on txn_id, so it updates every order that carries that transaction id.
     */
    @Update("UPDATE d_virtual_goods_order SET status=#{status}, modify_date=UTC_TIMESTAMP() WHERE txn_id=#{txnId}")
    int updateStatus(@Param("txnId") String txnId, @Param("status") Integer status);

    /**
     * Unlike the other updates, this one leaves modify_date untouched.
     */
    @Update("UPDATE d_virtual_goods_order SET txn_id=#{txnId} WHERE id=#{id}")
    int updateTxnId(@Param("id") String id, @Param("txnId") String txnId);

    /**
     * The inner join keeps only orders whose transaction belongs to the organisation. The query
     * also fixes the category set and excludes several statuses before the optional status and id
     * filters, and results are paged newest first.
     */
    @Select("<script>select vgo.* from d_virtual_goods_order vgo " +
            "join d_transaction_order tnx on tnx.order_id = vgo.txn_id " +
            "where (vgo.category = 3 or vgo.category = 6 or vgo.category = 11) and vgo.status not in (0, 2, 3, 10, 11) " +
            "and tnx.organisation_id = #{orgId} " +
            " <if test=\"status!=null\"> and vgo.status = #{status} </if>" +
            " <if test=\"id!=null\"> and vgo.id = #{id} </if>" +
            " order by vgo.create_date desc " +
            "limit #{offset}, #{size}</script>")
    List<VirtualGoodsOrder> getTicketOrVapeVirtualGoodOrdersForMerchant(@Param("orgId") Integer orgId, @Param("id") String id,
                                                                        @Param("status") Integer status,
                                                                        @Param("offset") Integer offset, @Param("size") Integer size);

    /**
     * Uses the same conditions as the paged merchant query, so the two stay consistent for paging
     * totals.
     */
    @Select("<script>select count(1) from d_virtual_goods_order vgo " +
            "join d_transaction_order tnx on tnx.order_id = vgo.txn_id " +
            "where (vgo.category = 3 or vgo.category = 6 or vgo.category = 11) and vgo.status not in (0, 2, 3, 10, 11) " +
            "and tnx.organisation_id = #{orgId} " +
            " <if test=\"status!=null\"> and vgo.status = #{status} </if>" +
            " <if test=\"id!=null\"> and vgo.id = #{id} </if>" +
            "</script>")
    int countTicketOrVapeVirtualGoodOrdersForMerchant(@Param("orgId") Integer orgId, @Param("id") String id, @Param("status") Integer status);

    /**
     * Applies the category and status conditions of the merchant list, but filters only by order
     * id, with no organisation join.
     */
    @Select("select vgo.* from d_virtual_goods_order vgo " +
            "where (vgo.category = 3 or vgo.category = 6 or vgo.category = 11) and vgo.status not in (0, 2, 3, 10, 11) " +
            "and vgo.id = #{id}")
    VirtualGoodsOrder getTicketOrVapeVirtualGoodOrderForMerchant(@Param("id") String id);
}
