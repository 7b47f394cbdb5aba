/*
 * MyBatis mapper for the promo catalogue: enabled top-level categories, a single promo item with
 * its category codes, and a user's like of an item.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.AppPromoCategoryDO;
import net.misara.common.model.AppPromoItemDO;
import net.misara.common.model.AppPromoItemLikeDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppPromoMapper {

    /**
     * Only enabled level-1 categories are returned, sorted by the queue column.
     */
    @Select("select * from d_app_promo_categories where enabled = 1 and level = 1 order by queue")
    List<AppPromoCategoryDO> getCategories();

    /**
     * Starts from the item-category link table. group_concat joins the codes of every category
     * linked to the item into one comma-separated code value, and group by with limit 1 collapses
     * the result to a single item. The filters on dapi drop links whose item is missing or
     * disabled.
     */
    @Select("select group_concat(dapc.code, '') as code, dapi.* from d_app_promo_item_category_link " +
            "         left join d_app_promo_categories dapc on d_app_promo_item_category_link.category_id = dapc.id " +
            "         left join d_app_promo_items dapi on d_app_promo_item_category_link.item_id = dapi.id " +
            "where dapi.item_id = #{promoItemId} " +
            "  and dapi.type = #{type} " +
            "  and dapi.enabled = 1 " +
            "group by dapi.id " +
            "limit 1")
    AppPromoItemDO getPromoItemByItemIdAndType(@Param("promoItemId") Integer promoItemId, @Param("type") Integer type);

    /**
     * Returns null when the user has not liked the item.
     */
    @Select("select * from d_app_promo_item_likes where user_id = #{userId} and promo_item_id = #{promoItemId} limit 1")
    AppPromoItemLikeDO getPromoItemLikeByUserIdAndPromoItemId(@Param("userId") String userId, @Param("promoItemId") Integer promoItemId);

}
