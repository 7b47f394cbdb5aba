/*
 * MyBatis mapper for business listings, their images and opening hours. Business reads alias
 * snake_case columns to camel-case properties. The paged list feeds ids into the batch image
 * lookup, which returns images grouped by business.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.Business;
import net.misara.merchant.model.BusinessImage;
import net.misara.merchant.model.BusinessOpeningHour;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface BusinessMapper {
    /**
     * The where tag strips the leading "and" when no name is given. A featuredOnly value that is
     * null or false adds no filter. The name is matched anywhere in business_name, with % and _ in
     * it acting as wildcards. Paging uses MySQL limit offset, count: offset 20 with pageSize 10
     * returns rows 21 to 30 of the ordering.
     */
    @Select(
            "<script>" +
            "select id, wallet_id as walletId, type, business_name as businessName, logo, phone, address, feature_image as featureImage, description, points, tags, payment_methods as paymentMethods, open_time as openTime, close_time as closeTime, sort_number as sortNumber, featured, enabled, created, updated from d_businesses " +
            "<where> " +
            "  <if test=\"businessName != null\">business_name like concat('%', #{businessName}, '%')</if> " +
            "  <if test=\"featuredOnly != null and featuredOnly == true\">and featured = 1</if> " +
            "</where> " +
            "order by sort_number asc, id asc, created desc " +
            "limit #{offset}, #{pageSize}" +
            "</script>"
    )
    List<Business> getBusinessList(@Param("businessName") String businessName,
                                   @Param("featuredOnly") Boolean featuredOnly,
                                   @Param("offset") Integer offset,
                                   @Param("pageSize") Integer pageSize);

    /**
     * Returns null for an unknown id.
     */
    @Select("select id, wallet_id as walletId, type, business_name as businessName, logo, phone, address, feature_image as featureImage, description, points, tags, payment_methods as paymentMethods, open_time as openTime, close_time as closeTime, sort_number as sortNumber, featured, enabled, created, updated from d_businesses where id=#{businessId}")
    Business getBusiness(@Param("businessId") Integer businessId);

    /**
     * Expects at most one business per wallet; if several share it, the single-object return fails
     * in MyBatis.
     */
    @Select("select id, wallet_id as walletId, type, business_name as businessName, logo, phone, address, feature_image as featureImage, description, points, tags, payment_methods as paymentMethods, open_time as openTime, close_time as closeTime, sort_number as sortNumber, featured, enabled, created, updated from d_businesses where wallet_id=#{walletId}")
    Business getBusinessByWalletId(@Param("walletId") String walletId);

    /**
     * Tolerates wallets that own several businesses by taking one row with no ordering, so which
     * row comes back is not fixed.
     */
    @Select("select id, wallet_id as walletId, type, business_name as businessName, logo, phone, address, feature_image as featureImage, description, points, tags, payment_methods as paymentMethods, open_time as openTime, close_time as closeTime, sort_number as sortNumber, featured, enabled, created, updated from d_businesses where wallet_id=#{walletId} limit 1")
    Business getFirstBusinessByWalletId(@Param("walletId") String walletId);

    /**
     * Ordering by business_id then id keeps each business's images together, so results can be
     * split by business in one pass. The list is expected to be non-empty.
     */
    @Select(
            "<script>" +
            "select id, business_id as businessId, url, title, description from d_business_images " +
            "where business_id in " +
            "  <foreach item=\"item\" index=\"index\" collection=\"businessIds\"" +
            "      open=\"(\" separator=\",\" close=\")\"> " +
            "    #{item} " +
            "  </foreach>" +
            " order by business_id, id" +
            "</script>"
    )
    List<BusinessImage> getBusinessImagesByBusinessIds(@Param("businessIds") List<Integer> businessIds);

    /**
     * Uses select * and so relies on the model's column mapping rather than aliases; an unknown
     * business gives an empty list.
     */
    @Select("select * from d_business_opening_hours where business_id = #{businessId}")
    List<BusinessOpeningHour> getBusinessOpeningHoursByBusinessId(@Param("businessId") int businessId);
}
