/*
 * Reads and writes the virtual-goods catalog, its orders, the vouchers issued against them and the
 * voucher inventories, each method being one MySQL statement that MyBatis builds from its
 * annotation. Orders are inserted with a caller-chosen id and later updated by id or by txn_id as
 * payment progresses. Vouchers form a pool per inventory_id: free rows are found by null ownership
 * columns, attached to an order and user, and can be detached back into the pool. Most listings
 * come in pairs, a page query taking offset and size plus a count query with the same filter, so
 * both agree on the total. Single-row lookups return null when nothing matches.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.PreCouponDO;
import net.misara.common.model.VirtualGoodDO;
import net.misara.common.model.VirtualGoodOrderDO;
import net.misara.common.model.VirtualGoodOrderOptionDO;
import net.misara.common.model.VirtualGoodVoucherBatchDO;
import net.misara.common.model.VirtualGoodVoucherDO;
import net.misara.common.model.VirtualGoodVoucherInventoryDO;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

/**
 * Annotated MyBatis mapper that Spring registers as a bean. Inside "<script>" the SQL is parsed as
 * XML, so comparison operators there must be written as &lt; and &gt;. A collection passed to a
 * guarded "in" filter must be null or non-empty, because an empty list renders "in ()", which
 * MySQL rejects.
 */
@Repository
@Mapper
public interface VirtualGoodMapper {

    /**
     * Sums quantity over one user's orders, each null argument dropping its filter. SUM over zero
     * rows gives NULL, so the result is null rather than 0 when nothing matches, and callers must
     * unbox with care. create_date must be strictly later than afterCreateDate. Example:
     * statusList [1,5] and category 2 render "status in (1,5) and category = 2".
     */
    @Select("<script>SELECT SUM(quantity) FROM d_virtual_goods_order WHERE user_id=#{userId} " +
            "<if test=\"statusList!=null\"> and status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item}   </foreach>" +
            "</if>" +
            "<if test=\"promoItemId!=null\">and item_id = #{promoItemId} </if>" +
            "<if test=\"category!=null\"> and category = #{category}</if>" +
            "<if test=\"afterCreateDate!=null\">and create_date > #{afterCreateDate} </if>" +
            "</script>")
    Integer countOrderPerUser(@Param("userId") String userId,
                              @Param("category") Integer category,
                              @Param("statusList") List<Integer> statusList,
                              @Param("promoItemId") Integer promoItemId,
                              @Param("afterCreateDate") String afterCreateDate);

    /**
     * Same sum keyed on the item rather than the user. promoItemId is not guarded: a null renders
     * "item_id = NULL", which matches no row, so the result is null. Only category, statusList and
     * userId are optional.
     */
    @Select("<script>SELECT SUM(quantity) FROM d_virtual_goods_order WHERE item_id = #{promoItemId} " +
            "<if test=\"category!=null\"> and category = #{category}</if>" +
            "<if test=\"statusList!=null\"> and status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item}   </foreach>" +
            "</if>" +
            "<if test=\"userId!=null\"> and user_id = #{userId}  </if>" +
            "</script>")
    Integer countAllOrder(@Param("promoItemId") Integer promoItemId,
                          @Param("category") Integer category,
                          @Param("statusList") List<Integer> statusList,
                          @Param("userId") String userId);

    /**
     * The ids list is not guarded, so it must be non-empty. Rows come back sorted by id, not in
     * the order of ids; ids with no row are simply absent, and a duplicated id still yields its
     * row once.
     */
    @Select("<script>select * from d_virtual_goods where id in " +
            "  <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item}   </foreach> order by id" +
            "</script>")
    List<VirtualGoodDO> getVirtualGoodsByIds(@Param("ids") List<Integer> ids);

    /**
     * Like getVirtualGoodsByIds but keeps only goods of the given category, so the result can be
     * shorter than ids even when all ids exist. ids must be non-empty.
     */
    @Select("<script>select * from d_virtual_goods where id in " +
            "  <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item}   </foreach> and category = #{category}  order by id" +
            "</script>")
    List<VirtualGoodDO> getVirtualGoodsByCategoryAndIds(@Param("category") Integer category, @Param("ids") List<Integer> ids);

    /**
     * Returns every good of the category in no set order.
     */
    @Select("select * from d_virtual_goods where category = #{category}")
    List<VirtualGoodDO> getVirtualGoodsByCategory(@Param("category") Integer category);

    /**
     * Both filters are bound; a null walletId compares with "=" against NULL and so returns an
     * empty list.
     */
    @Select("select * from d_virtual_goods where category = #{category} and wallet_id = #{walletId} order by id")
    List<VirtualGoodDO> getVirtualGoodsByCategoryAndWalletId(@Param("category") Integer category, @Param("walletId") String walletId);

    /**
     * Primary-key lookup; null when the id is unknown.
     */
    @Select("select * from d_virtual_goods where id = #{id}")
    VirtualGoodDO getVirtualGoodById(@Param("id") Integer id);

    /**
     * MyBatis expects at most one row here and fails the call if the pair matches several goods.
     */
    @Select("select * from d_virtual_goods where category = #{category} and detail_id = #{detailId}")
    VirtualGoodDO getVirtualGoodByCategoryAndDetailId(@Param("category") Integer category,
                                                      @Param("detailId") String detailId);

    /**
     * Matches detail_id against string ids, limited to goods of categories 3, 6 or 7. ids must be
     * non-empty.
     */
    @Select("<script>select * from d_virtual_goods where (category = 3 or category = 6 or category = 7) and detail_id in " +
            "  <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item}   </foreach> order by id" +
            "</script>")
    List<VirtualGoodDO> getVirtualGoodsByTicketIds(@Param("ids") List<String> ids);

    /**
     * Inner-joins goods of category 3 or 6 to d_tickets through detail_id, keeps one business, and
     * takes the cheapest by ascending price. Equal prices leave the pick among them to MySQL.
     * t.business_id is appended to the good's columns in the returned row. Returns null if the
     * business has no such good.
     */
    @Select("select vg.*, t.business_id from d_virtual_goods vg, d_tickets t where (vg.category = 3 or vg.category = 6) and vg.detail_id = t.id and t.business_id = #{businessId} order by price limit 1")
    VirtualGoodDO getLowestPriceTicketOrVapeVirtualGoodByBusinessId(@Param("businessId") Integer businessId);

    /**
     * Inserts with the id the caller already set on the order, since no generated key is
     * requested. Columns not listed, such as txn_id and out_trade_no, take their table defaults
     * and are filled later by the update methods. Returns the number of rows inserted.
     */
    @Insert("insert into d_virtual_goods_order(id, item_id, quantity, items, user_id, status, " +
            "info, snapshot, category, shipping_fee, create_date, modify_date)" +
            " value(#{id}, #{itemId}, #{quantity}, #{items}, #{userId}, #{status}, #{info}, #{snapshot}, " +
            "#{category}, #{shippingFee}, #{createDate}, #{modifyDate})")
    int insertOrder(VirtualGoodOrderDO order);

    /**
     * The left joins do not restrict the result because nothing in the where clause reads g or p,
     * so this returns the order whenever it exists, is category 2 and belongs to the user.
     * Checking user_id means another user's order id yields null.
     */
    @Select("select v.* from d_virtual_goods_order v "
            + " left join d_virtual_goods g on v.item_id = g.id and v.category = 2 "
            + " left join d_pre_coupon p on g.detail_id = p.id"
            + " where v.category = 2 "
            + " and v.user_id = #{userId} and v.id = #{virtualGoodsOrder}")
    VirtualGoodOrderDO getPreCouponVirtualGoodsOrderByOrderIdAndUserId(@Param("virtualGoodsOrder") String virtualGoodsOrder,
                                                                       @Param("userId") String userId);

    /**
     * Lists category-2 orders whose pre coupon has repeat_count above 1. Although the joins are
     * left joins, the "p.repeat_count > 1" test is NULL for orders with no matching coupon, so
     * such orders drop out as with an inner join. A null userId lists across all users; a null
     * preCouponId lists all coupons. statusList is unguarded and must be non-empty. offset and
     * size feed "limit offset, size": offset 20, size 10 returns rows 21 to 30 by newest
     * modify_date.
     */
    @Select("<script>select v.* from d_virtual_goods_order v "
            + " left join d_virtual_goods g on v.item_id = g.id and v.category = 2 "
            + " left join d_pre_coupon p on g.detail_id = p.id"
            + " where v.category = 2 "
            + "<if test=\"userId!=null\"> and v.user_id = #{userId}  </if>"
            + "<if test=\"preCouponId!=null\"> and p.id = #{preCouponId}  </if>"
            + " and ( v.status in "
            + "   <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> "
            + " #{item}    </foreach> ) and p.repeat_count > 1 "
            + " order by modify_date desc limit #{offset}, #{size}</script>")
    List<VirtualGoodOrderDO> getPreCouponCountCardVirtualGoodOrdersByUserId(@Param("userId") String userId,
                                                                             @Param("preCouponId") String preCouponId,
                                                                             @Param("statusList") List<Integer> statusList,
                                                                             @Param("offset") Integer offset,
                                                                             @Param("size") Integer size);

    /**
     * Counts the same rows as getPreCouponCountCardVirtualGoodOrdersByUserId, with userId required
     * and no coupon filter, so it gives the total for paging that list only when preCouponId is
     * null there. statusList must be non-empty.
     */
    @Select("<script>select count(1) from d_virtual_goods_order v "
            + " left join d_virtual_goods g on v.item_id = g.id and v.category = 2 "
            + " left join d_pre_coupon p on g.detail_id = p.id"
            + " where v.category = 2 and v.user_id = #{userId}"
            + " and ( v.status in "
            + "   <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\">"
            + "     #{item}    </foreach> )"
            + " and p.repeat_count > 1 </script>")
    int countPreCouponCountCardVirtualGoodOrdersByUserId(@Param("userId") String userId, @Param("statusList") List<Integer> statusList);

    /**
     * Keyed on txn_id, not id, so every order carrying that transaction id gets the new status and
     * a fresh modify_date taken from the database clock. The return value is the number of orders
     * changed, 0 when the txn_id is unknown.
     */
    @Update("UPDATE d_virtual_goods_order SET status=#{status}, modify_date=UTC_TIMESTAMP() WHERE txn_id=#{txnId}")
    int updateStatus(@Param("txnId") String txnId, @Param("status") Integer status);

    /**
     * Category 3 orders never join a good because the join condition requires category 2, so p is
     * NULL for them and they pass through the "repeat_count is null" branch. Category 2 orders
     * pass only when their coupon is missing or has repeat_count of 1 or less, which keeps them
     * apart from the count-card listing. Sorted newest create_date first and paged by offset and
     * size.
     */
    @Select("select v.* from d_virtual_goods_order v "
            + " left join d_virtual_goods g on v.item_id = g.id and v.category = 2 "
            + " left join d_pre_coupon p on g.detail_id = p.id "
            + " where (v.category = 2 or v.category = 3) and v.user_id = #{userId} and v.status in (1,3,4,5,6) "
            + " and (p.repeat_count is null or p.repeat_count <= 1) order by create_date desc limit #{offset}, #{size} ")
    List<VirtualGoodOrderDO> getPreCouponAndTicketVirtualGoodOrdersByUserId(@Param("userId") String userId,
                                                                             @Param("offset") Integer offset,
                                                                             @Param("size") Integer size);

    /**
     * Same filter as getPreCouponAndTicketVirtualGoodOrdersByUserId without paging, giving that
     * list's total.
     */
    @Select("select count(1) from d_virtual_goods_order v "
            + " left join d_virtual_goods g on v.item_id = g.id and v.category = 2 "
            + " left join d_pre_coupon p on g.detail_id = p.id "
            + " where (v.category = 2 or v.category = 3) and v.user_id = #{userId} and v.status in (1,3,4,5,6) "
            + " and (p.repeat_count is null or p.repeat_count <= 1)")
    int countPreCouponAndTicketVirtualGoodOrdersByUserId(@Param("userId") String userId);

    /**
     * Ownership-checked lookup; a valid id owned by someone else yields null.
     */
    @Select("select * from d_virtual_goods_order where id = #{id} and user_id = #{userId}")
    VirtualGoodOrderDO getVirtualGoodOrderByOrderIdAndUserId(@Param("id") String id,
                                                             @Param("userId") String userId);

    /**
     * Counts rows rather than summing quantity, so an order with quantity 3 counts once.
     */
    @Select("select count(1) from d_virtual_goods_order "
            + "where user_id = #{userId} and category = #{category} and item_id = #{itemId} and status = #{status}")
    int countVirtualGoodOrderByUserIdAndCategoryAndItemIdAndStatus(@Param("userId") String userId,
                                                                   @Param("category") Integer category,
                                                                   @Param("itemId") Integer itemId,
                                                                   @Param("status") Integer status);

    /**
     * Same filter as the count above, newest modify_date first, with no limit.
     */
    @Select("select * from d_virtual_goods_order "
            + "where user_id = #{userId} and category = #{category} and item_id = #{itemId} and status = #{status} "
            + "order by modify_date desc")
    List<VirtualGoodOrderDO> getVirtualGoodOrderByUserIdAndCategoryAndItemIdAndStatus(@Param("userId") String userId,
                                                                                       @Param("category") Integer category,
                                                                                       @Param("itemId") Integer itemId,
                                                                                       @Param("status") Integer status);

    /**
     * Returns goods of category 4 for one company.
     */
    @Select("select * from d_virtual_goods where category = 4 and company = #{company}")
    List<VirtualGoodDO> getMovieVoucherVirtualGoods(@Param("company") String company);

    /**
     * Resolves vouchers through two nested subqueries: goods of category 4 for the company, then
     * the inventory ids of those goods, then vouchers in those inventories. Only vouchers whose
     * order has status 5 and whose owner is the user qualify. deleted is a boolean bound as 0 or
     * 1, so the same query lists either deleted or kept vouchers. Sorted by order id descending,
     * then inventory id ascending, and paged.
     */
    @Select("select * from d_virtual_good_vouchers vgv, d_virtual_goods_order vgo "
            + " where vgv.virtual_good_order_id = vgo.id and vgo.status = 5 and vgv.inventory_id in "
            + "(select vi.inventory_id from d_virtual_good_voucher_inventories vi where vi.virtual_good_id in "
            + "(select vg.id from d_virtual_goods vg where vg.category = 4 and vg.company = #{company})) "
            + " and vgv.user_id = #{userId} and vgv.deleted = #{deleted} "
            + " order by vgv.virtual_good_order_id desc, vgv.inventory_id asc "
            + " limit #{offset}, #{size}")
    List<VirtualGoodVoucherDO> getMovieVouchersByUserId(@Param("company") String company,
                                                        @Param("userId") String userId,
                                                        @Param("deleted") boolean deleted,
                                                        @Param("offset") Integer offset,
                                                        @Param("size") Integer size);

    /**
     * Total for getMovieVouchersByUserId with identical filters.
     */
    @Select("select count(1) from d_virtual_good_vouchers vgv, d_virtual_goods_order vgo "
            + " where vgv.virtual_good_order_id = vgo.id and vgo.status = 5 and vgv.inventory_id in "
            + "(select vi.inventory_id from d_virtual_good_voucher_inventories vi where vi.virtual_good_id in "
            + "(select vg.id from d_virtual_goods vg where vg.category = 4 and vg.company = #{company})) "
            + " and vgv.user_id = #{userId} and vgv.deleted = #{deleted}")
    int countMovieVouchersByUserId(@Param("company") String company,
                                   @Param("userId") String userId,
                                   @Param("deleted") boolean deleted);

    /**
     * Keeps non-deleted vouchers with no redemption date that are still before their valid_to. A
     * null valid_to is replaced by a far-future date, so such a voucher never expires by date.
     * utcNow is always compared, and a null makes the comparison NULL so no row matches. A null
     * categoryList drops the category filter. Newest purchase first.
     */
    @Select("<script> "
            +" select * from d_virtual_good_vouchers vgv, d_virtual_goods vg where vgv.virtual_good_id = vg.id and vgv.user_id = #{userId} and vgv.deleted = 0 "
            +"  and vgv.redemption_date is null and #{utcNow} &lt; (ifnull(vgv.valid_to, '9999-12-31 00:00:00')) "
            +" <if test=\"categoryList!=null\">  "
            +"    and vg.category in  "
            +"    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> "
            +"     #{item} "
            +"   </foreach> "
            +"</if> "
            +"   order by vgv.purchase_date desc "
            +"   limit #{offset}, #{size}"
            +"</script>")
    List<VirtualGoodVoucherDO> getUnredeemedVirtualGoodVouchersByUserIdAndCategories(@Param("userId") String userId,
                                                                                     @Param("categoryList") List<Integer> categoryList,
                                                                                     @Param("utcNow") String utcNow,
                                                                                     @Param("offset") Integer offset,
                                                                                     @Param("size") Integer size);

    /**
     * Total for the unredeemed list with the same conditions.
     */
    @Select("<script> "
            +" select count(1) from d_virtual_good_vouchers vgv, d_virtual_goods vg where vgv.virtual_good_id = vg.id and vgv.user_id = #{userId} and vgv.deleted = 0 "
            +"  and vgv.redemption_date is null and #{utcNow} &lt; (ifnull(vgv.valid_to, '9999-12-31 00:00:00')) "
            +" <if test=\"categoryList!=null\">  "
            +"    and vg.category in  "
            +"    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> "
            +"     #{item} "
            +"   </foreach> "
            +"</if> "
            +"</script>")
    int countUnredeemedVirtualGoodVouchersByUserIdAndCategories(@Param("userId") String userId,
                                                                @Param("categoryList") List<Integer> categoryList,
                                                                @Param("utcNow") String utcNow);

    /**
     * The exact complement of the unredeemed filter within a user's non-deleted vouchers:
     * redeemed, or at or past valid_to. Every such voucher in the chosen categories therefore
     * lands in exactly one of the two lists. A null utcNow makes the date test NULL, leaving only
     * redeemed vouchers.
     */
    @Select("<script> "
            +" select * from d_virtual_good_vouchers vgv, d_virtual_goods vg where vgv.virtual_good_id = vg.id and vgv.user_id = #{userId} and vgv.deleted = 0 "
            +"  and (vgv.redemption_date is not null or #{utcNow} &gt;= (ifnull(vgv.valid_to, '9999-12-31 00:00:00'))) "
            +" <if test=\"categoryList!=null\">  "
            +"    and vg.category in  "
            +"    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> "
            +"     #{item} "
            +"   </foreach> "
            +"</if> "
            +"   order by vgv.purchase_date desc "
            +"   limit #{offset}, #{size}"
            +"</script>")
    List<VirtualGoodVoucherDO> getInvalidVirtualGoodVouchersByUserIdAndCategories(@Param("userId") String userId,
                                                                                  @Param("categoryList") List<Integer> categoryList,
                                                                                  @Param("utcNow") String utcNow,
                                                                                  @Param("offset") Integer offset,
                                                                                  @Param("size") Integer size);

    /**
     * Total for getInvalidVirtualGoodVouchersByUserIdAndCategories with the same conditions.
     */
    @Select("<script> "
            +" select count(1) from d_virtual_good_vouchers vgv, d_virtual_goods vg where vgv.virtual_good_id = vg.id and vgv.user_id = #{userId} and vgv.deleted = 0 "
            +"  and (vgv.redemption_date is not null or #{utcNow} &gt;= (ifnull(vgv.valid_to, '9999-12-31 00:00:00'))) "
            +" <if test=\"categoryList!=null\">  "
            +"    and vg.category in  "
            +"    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> "
            +"     #{item} "
            +"   </foreach> "
            +"</if> "
            +"</script>")
    int countInvalidVirtualGoodVouchersByUserIdAndCategoriesAndValidDate(@Param("userId") String userId,
                                                                         @Param("categoryList") List<Integer> categoryList,
                                                                         @Param("utcNow") String utcNow);

    /**
     * Matches on voucher id and owner only; a voucher of another user yields null.
     */
    @Select("select * from d_virtual_good_vouchers where id = #{voucherId} and user_id = #{userId}")
    VirtualGoodVoucherDO getMovieVoucherByUserId(@Param("voucherId") Integer voucherId,
                                                 @Param("userId") String userId);

    /**
     * Ownership-checked lookup by primary key; null when the voucher belongs to another user.
     */
    @Select("select * from d_virtual_good_vouchers where id = #{id} and user_id = #{userId}")
    VirtualGoodVoucherDO getVoucherByIdAndUserId(@Param("id") int id,
                                                 @Param("userId") String userId);

    /**
     * Checks that the voucher is attached to the given order; null otherwise.
     */
    @Select("select * from d_virtual_good_vouchers where id = #{id} and virtual_good_order_id = #{vgOrderId}")
    VirtualGoodVoucherDO getVoucherByIdAndVirtualGoodOrderId(@Param("id") int id, @Param("vgOrderId") String vgOrderId);

    /**
     * The user_id condition keeps a user from flagging another user's voucher, and the return
     * value is 0 in that case. Once deleted is true the voucher drops out of every listing that
     * tests deleted = 0.
     */
    @Update("update d_virtual_good_vouchers set deleted = #{deleted} where id = #{id} and user_id = #{userId}")
    int updateVoucherDeletedByIdAndUserId(@Param("id") int id,
                                          @Param("userId") String userId,
                                          @Param("deleted") boolean deleted);

    /**
     * No owner check. Setting a non-null date moves the voucher from the unredeemed listings to
     * the invalid ones.
     */
    @Update("update d_virtual_good_vouchers set redemption_date = #{redemptionDate} where id = #{id}")
    int updateVoucherRedemptionDateById(@Param("id") int id, @Param("redemptionDate") String redemptionDate);

    /**
     * Matches on both id and order, so a voucher no longer on that order is left untouched. A
     * non-null download_url also stops the voucher from counting as free in the pool queries.
     */
    @Update("update d_virtual_good_vouchers set download_url = #{url} where id = #{id} and virtual_good_order_id = #{vgOrderId}")
    int updateVoucherDownloadUrlByIdAndVirtualGoodOrderId(@Param("id") int id, @Param("vgOrderId") String vgOrderId, @Param("url") String url);

    /**
     * A voucher is free when it is not deleted, valid_to lies after the given time, and order,
     * user, purchase date and download URL are all null. Returns up to size free vouchers of the
     * inventory, lowest id first, so repeated calls offer the same rows until they are taken. A
     * null valid_to fails the ">" test, so such vouchers are never offered.
     */
    @Select("select * from d_virtual_good_vouchers where inventory_id = #{inventoryId} and deleted = 0 and valid_to > #{currentUtcDate} and virtual_good_order_id is null and user_id is null and purchase_date is null and download_url is null order by id limit #{size}")
    List<VirtualGoodVoucherDO> getUnusedVouchersByInventoryIdAndSize(@Param("inventoryId") Integer inventoryId,
                                                                      @Param("size") Integer size,
                                                                      @Param("currentUtcDate") String currentUtcDate);

    /**
     * Counts exactly the rows getUnusedVouchersByInventoryIdAndSize can return, so a caller can
     * check stock before asking for size rows.
     */
    @Select("select count(1) from d_virtual_good_vouchers where inventory_id = #{inventoryId} and valid_to > #{currentUtcDate} "
            + "and deleted = 0 and virtual_good_order_id is null and user_id is null and purchase_date is null and download_url is null")
    int countUsableVouchersByInventoryId(@Param("inventoryId") Integer inventoryId, @Param("currentUtcDate") String currentUtcDate);

    /**
     * One inventory row per good is expected; MyBatis fails the call if the good maps to several.
     */
    @Select("select * from d_virtual_good_voucher_inventories where virtual_good_id = #{vgId}")
    VirtualGoodVoucherInventoryDO getVoucherInventoryByVirtualGoodId(@Param("vgId") Integer vgId);

    /**
     * Several goods can share an inventory_id, so this returns every mapping row for it.
     */
    @Select("select * from d_virtual_good_voucher_inventories where inventory_id = #{inventoryId}")
    List<VirtualGoodVoucherInventoryDO> getVoucherInventoriesByInventoryId(@Param("inventoryId") Integer inventoryId);

    /**
     * Attaches the listed vouchers to one order, good and user in a single statement. It does not
     * re-test the free-voucher conditions, so the ids should come from
     * getUnusedVouchersByInventoryIdAndSize. The returned row count can be compared with
     * ids.size() to see how many were attached. ids must be non-empty.
     */
    @Update("<script>" +
            "update d_virtual_good_vouchers set virtual_good_order_id = #{vgOrderId}, virtual_good_id = #{vgId}, user_id = #{userId}, purchase_date = #{date} where id in " +
            "  <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">" +
            "    #{item}   </foreach>" +
            "</script>")
    int takeVirtualGoodVouchers(@Param("ids") List<Integer> ids, @Param("vgId") Integer vgId, @Param("vgOrderId") String vgOrderId, @Param("userId") String userId, @Param("date") String date);

    /**
     * Returns vouchers to the pool by clearing the same columns the free-voucher queries test,
     * plus resetting deleted to 0. Only rows still attached to this order and user are changed, so
     * ids that belong elsewhere are skipped. virtual_good_id is kept; the pool queries do not test
     * it, so a released voucher is offered again while its valid_to is in the future.
     */
    @Update("<script>" +
            "update d_virtual_good_vouchers set virtual_good_order_id = null, user_id = null, purchase_date = null, download_url = null, deleted = 0 " +
            "where virtual_good_order_id = #{vgOrderId} and user_id = #{userId} and id in " +
            "  <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">" +
            "    #{item}   </foreach>" +
            "</script>")
    int releaseTakenVirtualGoodVouchers(@Param("ids") List<Integer> ids, @Param("vgOrderId") String vgOrderId, @Param("userId") String userId);

    /**
     * Sets transaction id and status together by order id, stamping modify_date with the database
     * UTC clock.
     */
    @Update("update d_virtual_goods_order SET txn_id = #{txnId}, status = #{status}, modify_date = UTC_TIMESTAMP() where id=#{id}")
    int updateVirtualGoodOrderTxnIdAndStatus(@Param("id") String id, @Param("txnId") String txnId, @Param("status") Integer status);

    /**
     * Overwrites info and status unconditionally; a null argument writes NULL.
     */
    @Update("update d_virtual_goods_order set info = #{info}, status = #{status}, modify_date = UTC_TIMESTAMP() where id = #{id}")
    int updateVirtualGoodOrderInfoAndStatus(@Param("id") String id, @Param("info") String info, @Param("status") Integer status);

    /**
     * Changes only status and modify_date by order id; returns 0 for an unknown id.
     */
    @Update("update d_virtual_goods_order set status = #{status}, modify_date = UTC_TIMESTAMP() where id = #{id}")
    int updateVirtualGoodOrderStatus(@Param("id") String id, @Param("status") Integer status);

    /**
     * Lookup by order id with no owner check.
     */
    @Select("select * from d_virtual_goods_order where id = #{vgOrderId}")
    VirtualGoodOrderDO getVirtualGoodOrderById(@Param("vgOrderId") String vgOrderId);

    /**
     * vgOrderIds must be non-empty. No order by, so the row order is up to MySQL.
     */
    @Select("<script>select * from d_virtual_goods_order where id in " +
            "  <foreach item=\"item\" index=\"index\" collection=\"vgOrderIds\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item}   </foreach>" +
            "</script>")
    List<VirtualGoodOrderDO> getVirtualGoodOrdersByIds(@Param("vgOrderIds") List<String> vgOrderIds);

    /**
     * Returns all goods of category 1.
     */
    @Select("select * from d_virtual_goods where category = 1")
    List<VirtualGoodDO> getAllEPayGoods();

    /**
     * Category 1 orders with status 1 for one user, newest create_date first, paged by offset and
     * size.
     */
    @Select("select * from d_virtual_goods_order where category = 1 and status = 1 and user_id = #{userId} order by create_date desc limit #{offset}, #{size}")
    List<VirtualGoodOrderDO> getSuccessfulEPayOrdersByUserId(@Param("userId") String userId,
                                                             @Param("offset") Integer offset,
                                                             @Param("size") Integer size);

    /**
     * Total for getSuccessfulEPayOrdersByUserId with the same filter.
     */
    @Select("select count(1) from d_virtual_goods_order where category = 1 and status = 1 and user_id = #{userId}")
    int countSuccessfulEPayOrdersByUserId(@Param("userId") String userId);

    /**
     * Same sum as countAllOrder without the user filter. It matches item_id only, while
     * getAllBought also matches orders listing the item inside items, so the two can cover
     * different orders.
     */
    @Select("<script> "+
            " SELECT SUM(quantity) FROM d_virtual_goods_order "+
            "  WHERE item_id = #{promoItemId} "+
            "  <if test=\"category!=null\">and category=#{category} </if>"+
            " <if test=\"statusList!=null\"> and status in "+
            "     <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> "+
            "     #{item}   " +
            " </foreach> " +
            " </if> " +
            "</script>")
    Integer countAllBought(@Param("promoItemId") Integer promoItemId,
                           @Param("category") Integer category,
                           @Param("statusList") List<Integer> statusList);

    /**
     * Also matches orders whose items text contains "itemId":N followed by a comma, so for N = 12
     * the text "itemId":12, matches but "itemId":123, does not. promoItemId is unguarded, and a
     * null makes both conditions NULL and returns nothing.
     */
    @Select("<script> "+
            " SELECT * FROM d_virtual_goods_order "+
            "  WHERE (item_id = #{promoItemId} or items like concat('%\"itemId\":', #{promoItemId}, ',%')) "+
            "  <if test=\"category!=null\">and category=#{category} </if>"+
            " <if test=\"statusList!=null\"> and status in "+
            "     <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> "+
            "     #{item}   " +
            " </foreach> " +
            " </if> " +
            "</script>")
    List<VirtualGoodOrderDO> getAllBought(@Param("promoItemId") Integer promoItemId,
                                          @Param("category") Integer category,
                                          @Param("statusList") List<Integer> statusList);

    /**
     * Same filters as countOrderPerUser in a different argument order; each null argument drops
     * its condition and no matching row gives null.
     */
    @Select("<script> " +
            " SELECT SUM(quantity) FROM d_virtual_goods_order " +
            "  WHERE user_id=#{userId} " +
            "  <if test=\"statusList!=null\"> and status in " +
            "     <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item}   " +
            " </foreach> " +
            " </if> " +
            " <if test=\"category!=null\"> and category = #{category}</if> " +
            " <if test=\"promoItemId!=null\">and item_id = #{promoItemId} </if> " +
            " <if test=\"afterCreateDate!=null\">and create_date > #{afterCreateDate} </if> " +
            "</script>")
    Integer countAllBoughtPerUser(@Param("userId") String userId,
                                  @Param("statusList") List<Integer> statusList,
                                  @Param("category") Integer category,
                                  @Param("promoItemId") Integer promoItemId,
                                  @Param("afterCreateDate") String afterCreateDate);

    /**
     * Row-level counterpart of countAllBoughtPerUser, except the item filter also accepts the
     * items text match described for getAllBought, so it can return orders the sum leaves out.
     */
    @Select("<script> " +
            " SELECT * FROM d_virtual_goods_order " +
            "  WHERE user_id=#{userId} " +
            "  <if test=\"statusList!=null\"> and status in " +
            "     <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item}   " +
            " </foreach> " +
            " </if> " +
            " <if test=\"category!=null\"> and category = #{category}</if> " +
            " <if test=\"promoItemId!=null\">and (item_id = #{promoItemId} or items like concat('%\"itemId\":', #{promoItemId}, ',%')) </if> " +
            " <if test=\"afterCreateDate!=null\">and create_date > #{afterCreateDate} </if> " +
            "</script>")
    List<VirtualGoodOrderDO> getAllBoughtPerUser(@Param("userId") String userId,
                                                 @Param("statusList") List<Integer> statusList,
                                                 @Param("category") Integer category,
                                                 @Param("promoItemId") Integer promoItemId,
                                                 @Param("afterCreateDate") String afterCreateDate);

    /**
     * Ownership-checked order lookup, returning null for another user's order.
     */
    @Select("select * from d_virtual_goods_order where id = #{vgOrderId} and user_id = #{userId}")
    VirtualGoodOrderDO getVirtualGoodOrderByIdAndUserId(@Param("vgOrderId") String vgOrderId, @Param("userId") String userId);

    /**
     * FOR UPDATE holds a row lock on the order until the surrounding transaction ends, so it only
     * serializes concurrent updates when called inside a transaction; under autocommit the lock is
     * released at once.
     */
    @Select("SELECT * FROM d_virtual_goods_order WHERE id=#{id} FOR UPDATE")
    VirtualGoodOrderDO selectOneForUpdate(@Param("id") String id);

    /**
     * Unlike the other order updates this leaves modify_date unchanged.
     */
    @Update("update d_virtual_goods_order set txn_id = #{txnId} where id = #{id}")
    int updateVirtualGoodOrderTxnId(@Param("id") String id, @Param("txnId") String txnId);

    /**
     * Each null argument leaves its column as it is, and modify_date is always set, so the SET
     * list is never empty and each trailing comma is followed by another assignment. Example:
     * status 3, info null, outTradeNo "A1" renders "status=?, out_trade_no=?,
     * modify_date=UTC_TIMESTAMP()".
     */
    @Update("<script>" +
            "UPDATE d_virtual_goods_order SET <if test=\"status!=null\">status=#{status},</if>" +
            "<if test=\"info!=null\">info=#{info},</if>" +
            "<if test=\"outTradeNo!=null\">out_trade_no=#{outTradeNo},</if>" +
            "modify_date=UTC_TIMESTAMP() WHERE id=#{id}" +
            "</script>")
    int updateVirtualGoodOrderOutTradeNoAndStatusAndInfo(@Param("id") String id,
                                                         @Param("outTradeNo") String outTradeNo,
                                                         @Param("status") Integer status,
                                                         @Param("info") String info);

    /**
     * Same shape as the movie voucher count but for goods of category 5, with no company filter
     * and no deleted test, so deleted vouchers are counted.
     */
    @Select("select count(1) from d_virtual_good_vouchers vgv, d_virtual_goods_order vgo "
            + "  where vgv.virtual_good_order_id = vgo.id and vgo.status = 5 and vgv.inventory_id in "
            + "(select vgvi.inventory_id from d_virtual_good_voucher_inventories vgvi where vgvi.virtual_good_id in "
            + "(select vg.id from d_virtual_goods vg where vg.category = 5)) "
            + " and vgv.user_id = #{userId}")
    int countGiftCardVouchersByUserId(@Param("userId") String userId);

    /**
     * Page of the vouchers counted by countGiftCardVouchersByUserId, newest order first, then
     * highest voucher id.
     */
    @Select("select vgv.* from d_virtual_good_vouchers vgv, d_virtual_goods_order vgo "
            + "  where vgv.virtual_good_order_id = vgo.id and vgo.status = 5 and vgv.inventory_id in "
            + "(select vgvi.inventory_id from d_virtual_good_voucher_inventories vgvi where vgvi.virtual_good_id in "
            + "(select vg.id from d_virtual_goods vg where vg.category = 5)) "
            + " and vgv.user_id = #{userId} "
            + " order by vgv.virtual_good_order_id desc, vgv.id desc "
            + " limit #{offset}, #{size}")
    List<VirtualGoodVoucherDO> getGiftCardVouchersByUserId(@Param("userId") String userId,
                                                           @Param("offset") Integer offset,
                                                           @Param("size") Integer size);

    /**
     * MyBatis fails the call if one user holds several vouchers with the same barcode.
     */
    @Select("select * from d_virtual_good_vouchers where barcode = #{barcode} and user_id = #{userId}")
    VirtualGoodVoucherDO getVoucherByBarcodeAndUserId(@Param("barcode") String barcode, @Param("userId") String userId);

    /**
     * Returns a list because several of a user's vouchers can share one redeem code.
     */
    @Select("select * from d_virtual_good_vouchers where redeem_code = #{redeemCode} and user_id = #{userId}")
    List<VirtualGoodVoucherDO> getVouchersByRedeemCodeAndUserId(@Param("redeemCode") String redeemCode,
                                                                @Param("userId") String userId);

    /**
     * Category 6 orders in the listed statuses for one user, newest first, paged by offset and
     * size.
     */
    @Select("select v.* from d_virtual_goods_order v "
            + " where v.category = 6 and v.user_id = #{userId} and v.status in (1,3,4,5,6) "
            + " order by create_date desc limit #{offset}, #{size}")
    List<VirtualGoodOrderDO> getVapeVirtualGoodOrdersByUserId(@Param("userId") String userId,
                                                              @Param("offset") Integer offset,
                                                              @Param("size") Integer size);

    /**
     * Total for getVapeVirtualGoodOrdersByUserId with the same filter.
     */
    @Select("select count(1) from d_virtual_goods_order v "
            + " where v.category = 6 and v.user_id = #{userId} and v.status in (1,3,4,5,6)")
    int countVapeVirtualGoodOrdersByUserId(@Param("userId") String userId);

    /**
     * "&lt; 2" is the same filter as "<= 1" for integer counts. Orders with no matching good or
     * pre coupon pass through the NULL branch. Each null list drops its filter.
     */
    @Select("<script>select count(1) from d_virtual_goods_order vgo " +
            " left join d_virtual_goods vg on vgo.item_id = vg.id" +
            " left join d_pre_coupon p on p.id = vg.detail_id " +
            " where vgo.user_id = #{userId} " +
            " and (p.repeat_count is null or p.repeat_count &lt; 2) " +
            " <if test=\"categoryList!=null\"> " +
            "    and vgo.category in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            "</if> "+
            " <if test=\"statusList!=null\"> " +
            "    and vgo.status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            "</if> "+
            " </script>")
    int countOrdersByCategories(@Param("userId") String userId, @Param("categoryList") List<Integer> categoryList,
                                @Param("statusList") List<Integer> statusList);

    /**
     * Extends countOrdersByCategories by joining each order's transaction and that transaction's
     * wallet. An order with no matching transaction or wallet gets a NULL industry_code, and both
     * "in" and "not in" evaluate NULL for it, so either industry filter drops such orders. Each
     * null list drops its filter; a non-null list must not be empty.
     */
    @Select("<script>select count(1) from d_virtual_goods_order vgo " +
            " left join d_virtual_goods vg on vgo.item_id = vg.id" +
            " left join d_pre_coupon p on p.id = vg.detail_id " +
            " left join d_transaction_order t on vgo.txn_id = t.order_id " +
            " left join d_wallet w on w.code = t.account_id " +
            " where vgo.user_id = #{userId} " +
            " and (p.repeat_count is null or p.repeat_count &lt; 2) " +
            " <if test=\"categoryList!=null\"> " +
            "    and vgo.category in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            "</if> "+
            " <if test=\"statusList!=null\"> " +
            "    and vgo.status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            "</if> "+
            " <if test=\"industryCodes!=null\"> " +
            "    and w.industry_code in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"industryCodes\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            "</if> "+
            " <if test=\"exclIndustryCodes!=null\"> " +
            "    and w.industry_code not in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"exclIndustryCodes\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            "</if> "+
            " </script>")
    int countOrdersByCategoriesAndIndustryCodes(@Param("userId") String userId, @Param("categoryList") List<Integer> categoryList,
                                @Param("statusList") List<Integer> statusList, @Param("industryCodes") List<String> industryCodes,
                                @Param("exclIndustryCodes") List<String> exclIndustryCodes);

    /**
     * Page of the orders counted by countOrdersByCategories, under the same repeat_count rule and
     * list filters, newest create_date first.
     */
    @Select("<script>select vgo.* from d_virtual_goods_order vgo " +
            "  left join d_virtual_goods vg on vgo.item_id = vg.id " +
            "  left join d_pre_coupon p on p.id = vg.detail_id " +
            "  where vgo.user_id = #{userId}" +
            "  and (p.repeat_count is null or p.repeat_count &lt; 2) " +
            "  <if test=\"categoryList!=null\"> " +
            "    and vgo.category in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            " </if> "+
            "  <if test=\"statusList!=null\"> " +
            "    and vgo.status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            " </if> "+
            " order by vgo.create_date desc limit #{offset}, #{size}</script>")
    List<VirtualGoodOrderDO> getOrdersByCategories(@Param("userId") String userId, @Param("categoryList") List<Integer> categoryList,
                                                   @Param("statusList") List<Integer> statusList, @Param("offset") Integer offset,
                                                   @Param("size") Integer size);

    /**
     * Page of the orders counted by countOrdersByCategoriesAndIndustryCodes, with the same joins
     * and the same NULL behaviour for orders lacking a wallet, newest create_date first.
     */
    @Select("<script>select vgo.* from d_virtual_goods_order vgo " +
            "  left join d_virtual_goods vg on vgo.item_id = vg.id " +
            "  left join d_pre_coupon p on p.id = vg.detail_id " +
            "  left join d_transaction_order t on vgo.txn_id = t.order_id " +
            "  left join d_wallet w on w.code = t.account_id " +
            "  where vgo.user_id = #{userId}" +
            "  and (p.repeat_count is null or p.repeat_count &lt; 2) " +
            "  <if test=\"categoryList!=null\"> " +
            "    and vgo.category in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            " </if> "+
            "  <if test=\"statusList!=null\"> " +
            "    and vgo.status in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            " </if> "+
            "  <if test=\"industryCodes!=null\"> " +
            "    and w.industry_code in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"industryCodes\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            " </if> "+
            "  <if test=\"exclIndustryCodes!=null\"> " +
            "    and w.industry_code not in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"exclIndustryCodes\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            " </if> "+
            " order by vgo.create_date desc limit #{offset}, #{size}</script>")
    List<VirtualGoodOrderDO> getOrdersByCategoriesAndIndustryCodes(@Param("userId") String userId, @Param("categoryList") List<Integer> categoryList,
                                                   @Param("statusList") List<Integer> statusList, @Param("offset") Integer offset,
                                                   @Param("size") Integer size, @Param("industryCodes") List<String> industryCodes,
                                                   @Param("exclIndustryCodes") List<String> exclIndustryCodes);

    /**
     * One option row per category and agent is expected; MyBatis fails the call if there are
     * several.
     */
    @Select("select * from d_virtual_good_order_options where category = #{category} and agent_id = #{agentId}")
    VirtualGoodOrderOptionDO getOrderOptionsByCategoryAndAgentId(@Param("category") Integer category, @Param("agentId") Integer agentId);

    /**
     * Returns all vouchers on the order, deleted ones included.
     */
    @Select("select * from d_virtual_good_vouchers where virtual_good_order_id = #{vgOrderId}")
    List<VirtualGoodVoucherDO> getVirtualGoodVouchersByVirtualGoodOrderId(@Param("vgOrderId") String vgOrderId);

    /**
     * The inner join to vouchers keeps only orders with at least one voucher, and group by order
     * id collapses the one row per voucher back to one per order. create_date must be strictly
     * before date.
     */
    @Select("select vgOrder.* from d_virtual_goods_order vgOrder, d_virtual_good_vouchers vgVoucher "
            + "where vgOrder.status = #{status} and vgOrder.create_date < #{date} and vgOrder.id = vgVoucher.virtual_good_order_id group by vgOrder.id")
    List<VirtualGoodOrderDO> getTimedOutVirtualGoodOrdersByStatusAndDateJoinRelatedVouchers(@Param("status") Integer status,
                                                                                             @Param("date") String date);

    /**
     * Same status and age filter without the voucher join, so orders holding no vouchers are
     * included.
     */
    @Select("select vgo.* from d_virtual_goods_order vgo where vgo.status = #{status} and vgo.create_date < #{date}")
    List<VirtualGoodOrderDO> getTimedOutVirtualGoodOrdersByStatusAndDate(@Param("status") Integer status,
                                                                         @Param("date") String date);

    /**
     * Vouchers attached to the orders matched by the status and age filter, one row per voucher.
     */
    @Select("select vgVoucher.* from d_virtual_goods_order vgOrder, d_virtual_good_vouchers vgVoucher "
            + "where vgOrder.status = #{status} and vgOrder.create_date < #{date} and vgOrder.id = vgVoucher.virtual_good_order_id")
    List<VirtualGoodVoucherDO> getTimedOutVirtualGoodVouchersByOrderStatusAndDate(@Param("status") Integer status,
                                                                                  @Param("date") String date);

    /**
     * The where test on dvgvi.virtual_good_id discards rows with no inventory, so the left join
     * acts as an inner join. Unassigned here means user_id is null or empty, with validity judged
     * against the database UTC clock. With no order by, which matching voucher comes back is up to
     * MySQL.
     */
    @Select("select dvgv.* from d_virtual_good_vouchers dvgv "
        + "         left join d_virtual_good_voucher_inventories dvgvi on dvgv.inventory_id = dvgvi.inventory_id "
        + "where dvgvi.virtual_good_id = #{virtualGoodId} "
        + "  and (dvgv.user_id is null or dvgv.user_id = '') "
        + "  and dvgv.valid_to > utc_timestamp() "
        + "  and dvgv.deleted = 0 limit 1")
    VirtualGoodVoucherDO getUnassignedVoucherByVirtualGoodId(@Param("virtualGoodId") Integer virtualGoodId);

    /**
     * Sets owner and good and stamps both modify_date and purchase_date with the database UTC
     * time. The return value is the number of vouchers updated, 0 when the id does not exist.
     */
    @Update("update d_virtual_good_vouchers set user_id         = #{userId}, "
        + "    virtual_good_id = #{virtualGoodId}, "
        + "    modify_date     = utc_timestamp(), "
        + "    purchase_date     = utc_timestamp() where id = ${voucherId}")
    Integer assignedVoucher(@Param("voucherId") Integer voucherId,
                            @Param("virtualGoodId") Integer virtualGoodId,
                            @Param("userId") String userId);

    /**
     * Walks applicable-user rows of good type 2 for the user to goods, their pre coupons and the
     * business. Only rows with status 0 or 1 qualify. When utcNow is set it must lie within
     * valid_from to valid_to inclusive, with a null start read as a far-past date and a null end
     * as a far-future one; a null utcNow skips the window.
     */
    @Select("<script> " +
            " select pc.* from d_virtual_goods vg, d_app_good_applicable_users gau, d_businesses b, d_pre_coupon pc" +
            "    where gau.good_type = 2 and gau.user_id = #{userId} and vg.id = gau.good_id and vg.detail_id = pc.id and pc.business_id = b.id and b.id = #{businessId}" +
            "   and gau.status in (0, 1)" +
            "   <if test=\"utcNow!=null\"> and #{utcNow} between (ifnull(gau.valid_from, '2000-01-01 00:00:00')) and (ifnull(gau.valid_to, '9999-12-31 00:00:00')) </if>"
            +"</script>")
    List<PreCouponDO> getSpecialPreCouponsByBusinessIdAndUserId(@Param("businessId") Integer businessId,
                                                                @Param("userId") String userId,
                                                                @Param("utcNow") String utcNow);

    /**
     * Keeps a user's unredeemed, non-deleted vouchers whose good shares its wallet with the
     * business. It returns the good once per matching voucher, so a good behind two vouchers
     * appears twice. A null utcNow skips the expiry test and a null categoryList skips the
     * category filter.
     */
    @Select("<script> "
            +" select vg.* from d_virtual_good_vouchers vgv, d_virtual_goods vg, d_businesses b "
            +"  where vgv.virtual_good_id = vg.id and vgv.user_id = #{userId} and vgv.deleted = 0 and vgv.redemption_date is null and vg.wallet_id = b.wallet_id and b.id = #{businessId} "
            +"    <if test=\"utcNow!=null\"> and #{utcNow} &lt; (ifnull(vgv.valid_to, '9999-12-31 00:00:00')) </if>"
            +" <if test=\"categoryList!=null\">  "
            +"    and vg.category in  "
            +"    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> "
            +"     #{item} "
            +"   </foreach> "
            +"</if> "
            +"</script>")
    List<VirtualGoodDO> getSpecialVoucherVirtualGoodsByBusinessIdAndUserId(@Param("businessId") Integer businessId,
                                                                           @Param("userId") String userId,
                                                                           @Param("categoryList") List<Integer> categoryList,
                                                                           @Param("utcNow") String utcNow);

    /**
     * Same filter as getSpecialVoucherVirtualGoodsByBusinessIdAndUserId but returns the voucher
     * rows themselves.
     */
    @Select("<script> "
            +" select vgv.* from d_virtual_good_vouchers vgv, d_virtual_goods vg, d_businesses b "
            +"  where vgv.virtual_good_id = vg.id and vgv.user_id = #{userId} and vgv.deleted = 0 and vgv.redemption_date is null and vg.wallet_id = b.wallet_id and b.id = #{businessId} "
            +"    <if test=\"utcNow!=null\"> and #{utcNow} &lt; (ifnull(vgv.valid_to, '9999-12-31 00:00:00')) </if>"
            +" <if test=\"categoryList!=null\">  "
            +"    and vg.category in  "
            +"    <foreach item=\"item\" index=\"index\" collection=\"categoryList\" open=\"(\" separator=\",\" close=\")\"> "
            +"     #{item} "
            +"   </foreach> "
            +"</if> "
            +"</script>")
    List<VirtualGoodVoucherDO> getSpecialVouchersByBusinessIdAndUserId(@Param("businessId") Integer businessId,
                                                                       @Param("userId") String userId,
                                                                       @Param("categoryList") List<Integer> categoryList,
                                                                       @Param("utcNow") String utcNow);

    /**
     * Finds a batch through the good's inventory; with several batches and no order by, the one
     * returned is up to MySQL.
     */
    @Select("select vgvb.* from d_virtual_good_voucher_batches vgvb, d_virtual_good_voucher_inventories vgvi where vgvb.inventory_id = vgvi.inventory_id and vgvi.virtual_good_id = #{virtualGoodId} limit 1")
    VirtualGoodVoucherBatchDO getVirtualGoodVoucherBatchByVirtualGoodId(@Param("virtualGoodId") Integer virtualGoodId);

    /**
     * useGeneratedKeys writes the new auto-increment id back into the voucher's id property, so
     * the caller can read it right after the insert. redeem_code, download_url and redemption_date
     * are not inserted and take their column defaults.
     */
    @Insert("insert into d_virtual_good_vouchers(virtual_good_id, batch_id, barcode, valid_to, pin, virtual_good_order_id, user_id, purchase_date, deleted, inventory_id) value(" +
            "#{virtualGoodId}, #{batchId}, #{barcode}, #{validTo}, #{pin}, #{virtualGoodOrderId}, #{userId}, #{purchaseDate}, #{deleted}, #{inventoryId})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertVirtualGoodVoucher(VirtualGoodVoucherDO voucher);

    /**
     * Unlike getVirtualGoodVouchersByVirtualGoodOrderId, this one skips deleted vouchers and also
     * requires the owner to match.
     */
    @Select("select * from d_virtual_good_vouchers where deleted = 0 and virtual_good_order_id = #{virtualGoodOrderId} and user_id = #{userId}")
    List<VirtualGoodVoucherDO> getVirtualGoodVouchersByUserIdAndVirtualGoodOrderId(@Param("userId") String userId,
                                                                                   @Param("virtualGoodOrderId") String virtualGoodOrderId);
}
