/*
 * Reads promo categories, promo items, promo areas and user likes, and adjusts item like counters.
 * Items link to categories through d_app_promo_item_category_link, and most item queries walk that
 * link table to filter or label items by category code or level. Like state lives in two places:
 * the likes counter on the item row, and one row per user and item in d_app_promo_item_likes. Each
 * statement changes only one of them, so toggling a like takes the matching pair of calls. Lists
 * page with "limit offset, size" and have count queries built on the same joins and filters.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppPromoAreaDO;
import net.misara.common.model.AppPromoCategoryDO;
import net.misara.common.model.AppPromoItemDO;
import net.misara.common.model.AppPromoItemLikeDO;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppPromoMapper {

    /**
     * For each enabled level-1 category, a correlated subquery fills sub_categories with the ids
     * of every category whose parent_id is that row. group_concat joins them into one
     * comma-separated string, which is null for a category without children.
     */
    @Select("select d.*, "
            + "       (select group_concat(dapc.id, '') "
            + "        from d_app_promo_categories dapc "
            + "        where dapc.parent_id = d.id) as sub_categories "
            + "from d_app_promo_categories d where enabled = 1 "
            + "  and level = 1 order by queue")
    List<AppPromoCategoryDO> getFirstLevelCategories();

    @Select("select * from d_app_promo_categories where enabled = 1 and parent_id = #{parentId} order by queue")
    List<AppPromoCategoryDO> getSubCategories(Integer parentId);

    /**
     * Looks up one enabled category by code and returns null when none matches.
     */
    @Select("select * from d_app_promo_categories where enabled = 1 and code = #{code}")
    AppPromoCategoryDO getCategoryCode(String code);

    @Select("select count(1) from d_app_promo_categories where enabled = 1 and parent_id = #{parentId}")
    Integer countSubCategories(Integer parentId);

    /**
     * Each null filter among code, city and area drops its condition. sortBy uses ${} and is
     * spliced into the SQL text as written rather than bound, so it must be a valid order-by
     * expression such as a column name. code, city and area are bound with #{}.
     */
    @Select("<script>" +
            "select dapi.* from d_app_promo_items dapi "
            + "         left join d_app_promo_item_category_link dapicl on dapi.id = dapicl.item_id "
            + "         left join d_app_promo_categories dapc on dapicl.category_id = dapc.id "
            + "where dapi.enabled = 1 "
            + "<if test=\"code!=null\"> and dapc.code = #{code} </if> "
            + "<if test=\"city!=null\"> and dapi.city= #{city} </if> "
            + "<if test=\"area!=null\"> and dapi.area= #{area} </if>  "
            + "order by ${sortBy} limit #{offset}, #{pageSize}" +
            "</script>")
    List<AppPromoItemDO> getPromoItemsByCategory(@Param("code") String code, @Param("city") String city, @Param("area") String area,
                                                 @Param("offset") Integer offset, @Param("pageSize") Integer pageSize, @Param("sortBy") String sortBy);

    /**
     * Counts with the same joins and filters as getPromoItemsByCategory, so for the same code,
     * city and area the total matches what that method pages over.
     */
    @Select("<script>"+
            "select count(1) from d_app_promo_items dapi\n" +
            "         left join d_app_promo_item_category_link dapicl on dapi.id = dapicl.item_id\n" +
            "         left join d_app_promo_categories dapc on dapicl.category_id = dapc.id\n" +
            "where dapi.enabled = 1 " +
            "<if test=\"code!=null\"> and dapc.code = #{code} </if> " +
            "<if test=\"city!=null\"> and dapi.city= #{city} </if> " +
            "<if test=\"area!=null\"> and dapi.area= #{area} </if> " +
            "</script>")
    Integer countPromoItemsByCategory(@Param("code") String code, @Param("city") String city, @Param("area") String area);

    /**
     * Returns the codes of the level-1 categories linked to the item as one comma-separated
     * string. Grouping by item id yields a single row, and when no level-1 category is linked
     * there is no row, so the result is null.
     */
    @Select("select group_concat(dapc.code, '') from d_app_promo_item_category_link "
            + "         left join d_app_promo_categories dapc on d_app_promo_item_category_link.category_id = dapc.id "
            + "         left join d_app_promo_items dapi on d_app_promo_item_category_link.item_id = dapi.id "
            + "where dapi.id = #{promoItemId} "
            + "  and dapc.level = 1 "
            + "group by dapi.id")
    String getFirstLevelCategoriesById(Integer promoItemId);

    /**
     * Walks the same links as getFirstLevelCategoriesById but returns full category rows instead
     * of joined codes.
     */
    @Select("select dapc.* from d_app_promo_item_category_link "
            + "         left join d_app_promo_categories dapc on d_app_promo_item_category_link.category_id = dapc.id "
            + "         left join d_app_promo_items dapi on d_app_promo_item_category_link.item_id = dapi.id "
            + "where dapi.id = #{promoItemId} "
            + "  and dapc.level = 1")
    List<AppPromoCategoryDO> getFirstLevelCategoriesListById(Integer promoItemId);

    /**
     * Disabled items and ids without a row are left out, so the result can be shorter than ids.
     * Rows come back in queue order, not in the order of ids.
     */
    @Select("<script> " +
            " select * from d_app_promo_items where enabled = 1 "
            + "  and id in "
            + "   <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">"
            + "      #{item}"
            + "    </foreach> "
            + " order by queue"
            + "</script>")
    List<AppPromoItemDO> getPromoItemsByIdsOrderByQueue(@Param("ids") List<Integer> ids);

    /**
     * Keeps only the items in ids that are linked to a level-2 category with the given code. An
     * item comes back once for each matching link row.
     */
    @Select("<script>" +
            "select dapi.* from d_app_promo_item_category_link "
            + "         left join d_app_promo_categories dapc on d_app_promo_item_category_link.category_id = dapc.id "
            + "         left join d_app_promo_items dapi on d_app_promo_item_category_link.item_id = dapi.id "
            + "where dapi.enabled = 1 "
            + "  and dapi.id in "
            + "    <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">"
            + "      #{item}"
            + "    </foreach> "
            + " and dapc.level = 2 "
            + "  and dapc.code = #{categoryCode} "
            + " </script>")
    List<AppPromoItemDO> getPromoItemsByIdsOrderByCategoryQueue(@Param("ids") List<Integer> ids, String categoryCode);

    /**
     * Starts from the link table, so an item appears once for each category it is linked to, and
     * an item with no link row is not returned.
     */
    @Select("<script>" +
            "select dapi.* from d_app_promo_item_category_link "
            + "         left join d_app_promo_categories dapc on d_app_promo_item_category_link.category_id = dapc.id "
            + "         left join d_app_promo_items dapi on d_app_promo_item_category_link.item_id = dapi.id "
            + "where dapi.enabled = 1 "
            + "  and dapi.id in "
            + "    <foreach item=\"item\" index=\"index\" collection=\"ids\" open=\"(\" separator=\",\" close=\")\">"
            + "      #{item}"
            + "    </foreach> "
            + " </script>")
    List<AppPromoItemDO> getPromoItemsByIds(@Param("ids") List<Integer> ids);

    /**
     * Groups all link rows of the item into one row, with code holding the comma-separated codes
     * of its categories at every level. Returns null when the item is disabled or has no link row.
     */
    @Select("select group_concat(dapc.code, '') as code, dapi.* from d_app_promo_item_category_link "
            + "         left join d_app_promo_categories dapc on d_app_promo_item_category_link.category_id = dapc.id "
            + "         left join d_app_promo_items dapi on d_app_promo_item_category_link.item_id = dapi.id "
            + "where dapi.id = #{id} "
            + "  and dapi.enabled = 1 "
            + "group by dapi.id")
    AppPromoItemDO getPromoItemById(@Param("id") Integer id);

    /**
     * Matches the item_id column together with type instead of the primary key id, and builds code
     * the same way as getPromoItemById.
     */
    @Select("select group_concat(dapc.code, '') as code, dapi.* from d_app_promo_item_category_link "
            + "         left join d_app_promo_categories dapc on d_app_promo_item_category_link.category_id = dapc.id "
            + "         left join d_app_promo_items dapi on d_app_promo_item_category_link.item_id = dapi.id "
            + "where dapi.item_id = #{promoItemId} "
            + "  and dapi.type = #{type} "
            + "  and dapi.enabled = 1 "
            + "group by dapi.id")
    AppPromoItemDO getPromoItemByItemIdAndType(@Param("promoItemId") Integer promoItemId, @Param("type") Integer type);

    /**
     * The increment happens inside the database in one statement. Returns 0 when no item has this
     * id.
     */
    @Update("update d_app_promo_items set likes = likes + 1 where id = #{id}")
    int increasePromoItemLikesById(@Param("id") Integer id);

    /**
     * The likes > 0 guard keeps the counter from going below zero: at 0 no row is updated and 0 is
     * returned.
     */
    @Update("update d_app_promo_items set likes = likes - 1 where id = #{id} and likes > 0")
    int decreasePromoItemLikesById(@Param("id") Integer id);


    /**
     * limit 1 yields at most one like row for the pair; null means the user has no like recorded
     * for the item.
     */
    @Select("select * from d_app_promo_item_likes where user_id = #{userId} and promo_item_id = #{promoItemId} limit 1")
    AppPromoItemLikeDO getPromoItemLikeByUserIdAndPromoItemId(@Param("userId") String userId,
                                                              @Param("promoItemId") Integer promoItemId);

    @Select("select count(1) from d_app_promo_item_likes where user_id = #{userId}")
    int countPromoItemLikesByUserId(@Param("userId") String userId);

    /**
     * Returns the newest likes first; offset skips rows, so with limit 20 the second page uses
     * offset 20.
     */
    @Select("select * from d_app_promo_item_likes where user_id = #{userId} order by created desc limit #{offset}, #{limit}")
    List<AppPromoItemLikeDO> getPromoItemLikesByUserId(@Param("userId") String userId, @Param("offset") Integer offset,
                                                       @Param("limit") Integer limit);

    /**
     * Inserts only the like record; the item's likes counter is changed through
     * increasePromoItemLikesById.
     */
    @Insert("insert into d_app_promo_item_likes (user_id, promo_item_id, created) values(#{userId}, #{promoItemId}, #{created})")
    int addPromoItemLikeByUserIdAndPromoItemId(@Param("userId") String userId,
                                               @Param("promoItemId") Integer promoItemId,
                                               @Param("created") String created);

    /**
     * Deletes every like row for the pair and returns how many were removed; the counter is
     * changed separately.
     */
    @Delete("delete from d_app_promo_item_likes where user_id = #{userId} and promo_item_id = #{promoItemId}")
    int deletePromoItemLikeByUserIdAndPromoItemId(@Param("userId") String userId,
                                                  @Param("promoItemId") Integer promoItemId);

    @Select("select * from d_app_promo_areas where enabled = 1 order by queue")
    List<AppPromoAreaDO> getPromoAreas();

}
