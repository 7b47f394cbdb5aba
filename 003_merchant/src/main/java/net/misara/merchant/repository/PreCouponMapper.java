/*
 * Read-only queries over pre-coupon definitions in d_pre_coupon, the d_virtual_goods rows that
 * point at them through detail_id, promo items with their categories, and coupon counts. Most
 * coupon queries repeat one long projection that aliases columns to PreCouponDO properties, so a
 * new field has to be added to every copy. Category filters match the given text anywhere in the
 * category column through LIKE '%value%'. Paged queries put offset and size straight into LIMIT,
 * and each has a count with the same filter to give the total.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.AppPromoItemDO;
import net.misara.common.model.PreCouponDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface PreCouponMapper {

    /**
     * condition is back-quoted because it is a reserved word in MySQL. One row is expected;
     * several matches make MyBatis throw.
     */
    @Select("SELECT time_zone as timeZone, id, name, category, item_id AS itemId, description, `condition`, business_id AS businessId, " +
            "title, image, logo," +
            " type, gift_desc AS giftDesc, valid_from AS validFrom, valid_to AS validTo, number, currency," +
            " available_coupon_once AS availableCouponOnce, accepted_merchants AS acceptedMerchants, " +
            "time_range AS timeRange, limit_on_time_range AS limitOnTimeRange, pre_amount AS preAmount, " +
            "repeat_count AS repeatCount, discount, discount_rate AS discountRate, max_discount AS maxDiscount, " +
            "fixed_fee AS fixedFee, valid_days AS validDays, fee_rate AS feeRate, max_fee AS maxFee, sort_number " +
            "AS sortNumber, status, preferential_info AS preferentialInfo FROM d_pre_coupon WHERE id=#{id}")
    PreCouponDO selectById(@Param("id") String id);

    /**
     * group_concat joins the codes of all categories linked to the promo item into one
     * comma-separated string; the extra '' argument appends nothing. For example, codes A and B
     * give "A,B". group by dapi.id yields one row per promo item, and only type-2 items with this
     * item_id count. Because the WHERE tests dapi columns, links with no matching item drop out.
     * Several matching items make the single-object return throw.
     */
    @Select(
            "select group_concat(dapc.code, '') as code, dapi.* from d_app_promo_item_category_link " +
                    "         left join d_app_promo_categories dapc on d_app_promo_item_category_link.category_id = dapc.id " +
                    "         left join d_app_promo_items dapi on d_app_promo_item_category_link.item_id = dapi.id " +
                    "where dapi.item_id = #{itemId} " +
                    "  and dapi.type = 2 " +
                    "group by dapi.id"
    )
    AppPromoItemDO selectPromoByItemId(@Param("itemId") Integer itemId);

    /**
     * Counts d_coupon rows, not d_pre_coupon rows, that have status 1 and either no valid_to or a
     * valid_to after the current UTC time. The category match is a substring match, so "food" also
     * matches "seafood". A null category makes concat return NULL, and the count is 0.
     */
    @Select("SELECT COUNT(1) FROM d_coupon WHERE status = 1 AND (valid_to IS NULL OR valid_to>utc_timestamp()) AND category LIKE concat('%', #{category}, '%')")
    int countCouponByCategory(@Param("category") String category);

    /**
     * Resolves a virtual goods id to the pre-coupon it references through g.detail_id = p.id. It
     * returns null when the goods id is unknown.
     */
    @Select("SELECT p.time_zone as timeZone, p.id, p.name, p.category, p.item_id AS itemId, p.description, p.`condition`, p.business_id AS businessId, p.title,"
            + " p.image, p.logo, p.type, p.gift_desc AS giftDesc, p.valid_from AS validFrom, p.valid_to AS validTo, p.number, p.currency,"
            + " p.available_coupon_once AS availableCouponOnce, p.accepted_merchants AS acceptedMerchants, p.time_range AS timeRange,"
            + " p.limit_on_time_range AS limitOnTimeRange, p.pre_amount AS preAmount, p.repeat_count AS repeatCount,"
            + " p.discount, p.discount_rate AS discountRate, p.max_discount AS maxDiscount, p.fixed_fee AS fixedFee,"
            + " p.valid_days AS validDays, p.fee_rate AS feeRate, p.max_fee AS maxFee, p.sort_number AS sortNumber, "
            + "p.status, p.preferential_info AS preferentialInfo FROM d_pre_coupon p, d_virtual_goods g"
            + " WHERE g.id=#{id} AND g.detail_id=p.id")
    PreCouponDO selectByGoodsId(@Param("id") Integer id);

    /**
     * Uses the same filter as selectCategoryByPage, so it supplies that query's total. Unlike
     * countCouponByCategory, it reads d_pre_coupon and ignores validity dates. COUNT always
     * returns a row, so the Integer is never null.
     */
    @Select("SELECT COUNT(1) from d_pre_coupon WHERE status = 1 and category LIKE concat('%', #{category}, '%') ")
    Integer countByCategory(@Param("category") String category);

    /**
     * Returns every pre-coupon regardless of status. The left join keeps coupons with no virtual
     * goods, whose originPrice is null, and repeats a coupon once for each goods row that points
     * at it.
     */
    @Select("SELECT p.time_zone as timeZone, p.id, p.name, p.category, p.item_id AS itemId, p.description, p.`condition`,"
            + " p.business_id AS businessId, p.title, p.image, p.logo, p.type, p.gift_desc AS giftDesc, p.valid_from AS validFrom,"
            + "p.valid_to AS validTo, number, p.currency, p.available_coupon_once AS availableCouponOnce, "
            + "p.accepted_merchants AS acceptedMerchants,p.time_range AS timeRange, p.limit_on_time_range AS limitOnTimeRange,"
            + " p.pre_amount AS preAmount, p.repeat_count AS repeatCount,p.discount, p.discount_rate AS discountRate,"
            + " p.max_discount AS maxDiscount, p.fixed_fee AS fixedFee, p.valid_days AS validDays,p.fee_rate AS feeRate,"
            + " p.max_fee AS maxFee, p.sort_number AS sortNumber, p.status, p.preferential_info AS preferentialInfo ,v.price AS originPrice FROM d_pre_coupon p left join d_virtual_goods v on v.detail_id = p.id")
    List<PreCouponDO> selectAll();

    /**
     * Only status-1 coupons in the category are returned, highest sort_number first. For example,
     * offset 20 and size 10 return rows 21 to 30 of that order.
     */
    @Select("SELECT p.time_zone as timeZone, p.id, p.name, p.category, p.item_id AS itemId, p.description, p.`condition`,"
            + " p.business_id AS businessId, p.title, p.image, p.logo, p.type, p.gift_desc AS giftDesc, p.valid_from AS validFrom,"
            + "p.valid_to AS validTo, number, p.currency, p.available_coupon_once AS availableCouponOnce, "
            + "p.accepted_merchants AS acceptedMerchants,p.time_range AS timeRange, p.limit_on_time_range AS limitOnTimeRange,"
            + " p.pre_amount AS preAmount, p.repeat_count AS repeatCount,p.discount, p.discount_rate AS discountRate,"
            + " p.max_discount AS maxDiscount, p.fixed_fee AS fixedFee, p.valid_days AS validDays,p.fee_rate AS feeRate,"
            + " p.max_fee AS maxFee, p.sort_number AS sortNumber, p.status, p.preferential_info AS preferentialInfo ,v.price AS originPrice FROM d_pre_coupon p left join d_virtual_goods v on v.detail_id = p.id WHERE p.status = 1 and p.category LIKE concat('%', #{category}, '%')"
            + "ORDER BY p.sort_number DESC LIMIT #{offset}, #{size}")
    List<PreCouponDO> selectCategoryByPage(@Param("offset") Integer offset, @Param("size") Integer size,
                                        @Param("category") String category);

    /**
     * accepted_merchants must equal one of the list elements exactly, unlike the LIKE filters
     * above. walletIdList must be non-empty, because an empty list renders IN (), which MySQL
     * rejects. Results are ordered by descending id before LIMIT offset,size is applied.
     */
    @Select("<script>" +
            "SELECT time_zone as timeZone, id, name, category, item_id AS itemId, description, `condition`,"
            +" business_id AS businessId, title, image, logo, type, gift_desc AS giftDesc, valid_from AS validFrom, "
            +"valid_to AS validTo, number, currency, available_coupon_once AS availableCouponOnce, "
            +"accepted_merchants AS acceptedMerchants, time_range AS timeRange, limit_on_time_range AS limitOnTimeRange,"
            +" pre_amount AS preAmount, repeat_count AS repeatCount, discount, discount_rate AS discountRate," +
            " max_discount AS maxDiscount, fixed_fee AS fixedFee, valid_days AS validDays, fee_rate AS feeRate," +
            " max_fee AS maxFee, sort_number AS sortNumber, status, preferential_info AS preferentialInfo" +
            " FROM d_pre_coupon" +
            " WHERE accepted_merchants IN   " +
            " <foreach item=\"item\" index=\"index\" collection=\"walletIdList\" open=\"(\" separator=\",\" close=\")\">" +
            "       #{item}" +
            "   </foreach> ORDER BY id DESC " +
            " LIMIT #{offset},#{size}" +
            "</script>")
    List<PreCouponDO> selectByPage(@Param("walletIdList") List<String> walletIdList, @Param("offset") Integer offset, @Param("size") Integer size);

    /**
     * Gives the total for selectByPage with the same IN filter and no paging. The same non-empty
     * list precondition applies.
     */
    @Select("<script>" +
            "SELECT COUNT(*) FROM d_pre_coupon" +
            " WHERE accepted_merchants IN   " +
            " <foreach item=\"item\" index=\"index\" collection=\"walletIdList\" open=\"(\" separator=\",\" close=\")\">" +
            "       #{item}" +
            "   </foreach>" +
            "</script>")
    int count(@Param("walletIdList") List<String> walletIdList);
}
