/*
 * Read and write access to virtual goods and their vouchers, mapped through MyBatis annotations.
 * The voucher-to-goods queries link the three tables by walking vouchers to inventories by
 * inventory id, and inventories to goods by the good id. That link is what scopes a voucher to the
 * wallet that owns its good. Redeeming a gift card writes a merchant reference into the voucher,
 * and drawing it back clears that reference again. The paged voucher search and its count take the
 * same filters, so a caller can pair them to page through results.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.model.VirtualGoodVoucherDO;
import net.misara.merchant.model.VirtualGoods;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface VirtualGoodsMapper {

    /**
     * Computes the margin in the database as price minus cost. If no good has that id, MyBatis
     * returns null rather than zero.
     */
    @Select("select price - cost from d_virtual_goods where id=#{goodId}")
    BigDecimal getGoodsBenefit(int goodId);

    /**
     * The where clause tests columns of the goods table, so a voucher only matches when its
     * inventory and good rows exist and the good belongs to the given wallet.
     */
    @Select("select dvgv.* " +
            "from d_virtual_good_vouchers dvgv " +
            "         left join d_virtual_good_voucher_inventories dvgvi on dvgv.inventory_id = dvgvi.inventory_id " +
            "         left join d_virtual_goods dvg on dvgvi.virtual_good_id = dvg.id " +
            "where dvg.wallet_id = #{walletId} " +
            "  and dvgv.barcode = #{code}")
    VirtualGoodVoucherDO getVoucherByWalletAndCode(@Param("walletId") String walletId, @Param("code") String code);

    /**
     * Returns every voucher whose redeem code equals the merchant reference under that wallet. A
     * list is used because one reference can have been written to several vouchers.
     */
    @Select("select dvgv.* " +
            "from d_virtual_good_vouchers dvgv " +
            "         left join d_virtual_good_voucher_inventories dvgvi on dvgv.inventory_id = dvgvi.inventory_id " +
            "         left join d_virtual_goods dvg on dvgvi.virtual_good_id = dvg.id " +
            "where redeem_code = #{merchantReference} " +
            "  and wallet_id = #{walletId}")
    List<VirtualGoodVoucherDO> getVouchersByWalletAndReference(@Param("walletId") String walletId,
                                                               @Param("merchantReference") String merchantReference);

    /**
     * A multi-table update that stamps the merchant reference and a UTC modify time on the voucher
     * whose barcode matches within the wallet. The returned row count tells the caller whether
     * anything matched, for example 0 for an unknown barcode.
     */
    @Update("update d_virtual_good_vouchers, d_virtual_good_voucher_inventories, d_virtual_goods " +
            "set d_virtual_good_vouchers.redeem_code = #{merchantReference}, " +
            "    d_virtual_good_vouchers.modify_date = utc_timestamp() " +
            "where d_virtual_good_voucher_inventories.inventory_id = d_virtual_good_vouchers.inventory_id " +
            "  and d_virtual_goods.id = d_virtual_good_voucher_inventories.virtual_good_id " +
            "  and d_virtual_good_vouchers.barcode = #{code} " +
            "  and d_virtual_goods.wallet_id = #{walletId} ")
    Integer redeemGiftCard(@Param("walletId") String walletId, @Param("code") String code,
                           @Param("merchantReference") String merchantReference);

    /**
     * Reverses the redemption by nulling the redeem code on every voucher in the wallet that
     * carries this reference. After it runs, the reference lookup above returns an empty list.
     */
    @Update("update d_virtual_good_vouchers, d_virtual_good_voucher_inventories, d_virtual_goods " +
            "set d_virtual_good_vouchers.redeem_code = null, " +
            "    d_virtual_good_vouchers.modify_date = utc_timestamp() " +
            "where d_virtual_good_voucher_inventories.inventory_id = d_virtual_good_vouchers.inventory_id " +
            "  and d_virtual_goods.id = d_virtual_good_voucher_inventories.virtual_good_id " +
            "  and d_virtual_good_vouchers.redeem_code = #{merchantReference} " +
            "  and d_virtual_goods.wallet_id = #{walletId} ")
    Integer drawbackGiftCard(@Param("walletId") String walletId, @Param("merchantReference") String merchantReference);

    /**
     * Walks the join in the opposite direction, from voucher to good, to find the good a voucher
     * belongs to.
     */
    @Select("select dvg.* " +
            "from d_virtual_goods dvg " +
            "         left join d_virtual_good_voucher_inventories dvgvi on dvg.id = dvgvi.virtual_good_id " +
            "         left join d_virtual_good_vouchers dvgv on dvgvi.inventory_id = dvgv.inventory_id " +
            "where dvgv.id = #{voucherId}")
    List<VirtualGoods> getVirtualGoodsByVoucherId(@Param("voucherId") Integer voucherId);

    @Select(value = "SELECT * FROM d_virtual_goods where category = 1")
    List<VirtualGoods> getAllEpayGoods();

    /**
     * Returns null when no row has the id.
     */
    @Select("select * from d_virtual_goods WHERE id = #{id}")
    VirtualGoods findOne(Integer id);

    @Select(value = "SELECT * FROM d_virtual_goods WHERE category = #{category}")
    List<VirtualGoods> findByCategory(Integer category);

    /**
     * Resolves an order's good through the order's item id. The left join still yields a row for
     * an order whose good is missing, but with the goods columns null.
     */
    @Select(value = "SELECT g.* FROM d_virtual_goods_order o left join d_virtual_goods g on g.id=o.item_id WHERE o.id=#{id}")
    VirtualGoods findOneByOrderId(String id);

    /**
     * The foreach writes the ids straight into the in list, so ids must be a non-empty list.
     */
    @Select(value = "<script>SELECT * FROM d_virtual_goods WHERE id in " +
            "  <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item} " +
            "  </foreach></script>")
    List<VirtualGoods> findByIds(@Param("ids") List<Integer> ids);

    /**
     * The always-true id > 0 condition gives the optional filters an anchor, so each can begin
     * with "and". A null list skips that filter. For example, categories [1, 3] with null
     * walletIds returns all goods in those categories for any wallet.
     */
    @Select(value = "<script>  select vg.* from d_virtual_goods vg where vg.id > 0 " +
            "    <if test=\"categories!=null\"> " +
            "      and vg.category in " +
            "      <foreach item=\"item\" index=\"index\" collection=\"categories\" open=\"(\" separator=\",\" close=\")\"> " +
            "       #{item} " +
            "     </foreach> " +
            "    </if> " +
            "     <if test=\"walletIds!=null\"> " +
            "      and vg.wallet_id in " +
            "      <foreach item=\"item\" index=\"index\" collection=\"walletIds\" open=\"(\" separator=\",\" close=\")\"> " +
            "       #{item} " +
            "     </foreach> " +
            "    </if> " +
            "</script>")
    List<VirtualGoods> getVirtualGoodsByCategoriesAndWalletIds(@Param("categories") List<Integer> categories,
                                                               @Param("walletIds") List<String> walletIds);

    /**
     * Pages through the vouchers of the given goods, newest purchase first. The search matches on
     * the voucher table's own virtual_good_id rather than joining through inventories. Barcode is
     * a substring match. The status value "valid" means not redeemed and utcNow is still before
     * valid_to, "used" means redeemed, and "expired" means not redeemed and past valid_to. A null
     * valid_to falls back to a far-future constant, so such a voucher counts as valid until it is
     * redeemed. Any other status adds no filter. With offset 20 and size 10, the query returns the
     * third page of ten.
     */
    @Select(value = "<script>  select * from d_virtual_good_vouchers where virtual_good_id in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"vgIds\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            " <if test=\"barcode!=null\"> and barcode like concat('%', #{barcode}, '%')  </if>  " +
            "  <if test=\"status=='valid'\">  " +
            "  and redemption_date is null and #{utcNow} &lt; (ifnull(valid_to, '9999-12-31 00:00:00')) " +
            " </if>  " +
            "  <if test=\"status=='used'\">  " +
            "     and redemption_date is not null " +
            " </if>  " +
            "  <if test=\"status=='expired'\">  " +
            "     and redemption_date is null and #{utcNow} &gt;= (ifnull(valid_to, '9999-12-31 00:00:00')) " +
            " </if>  " +
            "  order by purchase_date desc  " +
            "  limit #{offset}, #{size}" +
            "</script>")
    List<VirtualGoodVoucherDO> getVirtualGoodVouchersByVirtualGoodIds(
            @Param("vgIds") List<Integer> vgIds, @Param("barcode") String barcode, @Param("status") String status, @Param("utcNow") String utcNow,
            @Param("offset") Integer offset, @Param("size") Integer size);

    /**
     * Counts with exactly the same conditions as the paged query, minus the ordering and limit.
     * Change the two together, or the total will not match the pages.
     */
    @Select(value = "<script>  select count(1) from d_virtual_good_vouchers where virtual_good_id in " +
            "    <foreach item=\"item\" index=\"index\" collection=\"vgIds\" open=\"(\" separator=\",\" close=\")\"> " +
            "     #{item} " +
            "   </foreach> " +
            " <if test=\"barcode!=null\"> and barcode like concat('%', #{barcode}, '%')  </if>  " +
            "  <if test=\"status=='valid'\">  " +
            "  and redemption_date is null and #{utcNow} &lt; (ifnull(valid_to, '9999-12-31 00:00:00')) " +
            " </if>  " +
            "  <if test=\"status=='used'\">  " +
            "     and redemption_date is not null " +
            " </if>  " +
            "  <if test=\"status=='expired'\">  " +
            "     and redemption_date is null and #{utcNow} &gt;= (ifnull(valid_to, '9999-12-31 00:00:00')) " +
            " </if>  " +
            "</script>")
    int countVirtualGoodVouchersByVirtualGoodIds(@Param("vgIds") List<Integer> vgIds, @Param("barcode") String barcode,
                                                 @Param("status") String status, @Param("utcNow") String utcNow);
}
