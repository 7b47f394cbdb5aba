/*
 * Reads enabled help content: categories in display order, and help items either by category or by
 * an optional tag. Each item list has a count query with the same filter, so callers can page
 * through it. Paging uses MySQL's "limit offset, size" form.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppHelpCategoryDO;
import net.misara.common.model.AppHelpItemDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppHelpMapper {

    @Select("select * from d_app_help_categories where enabled = 1 order by queue")
    List<AppHelpCategoryDO> getAllEnabledHelpCategory();

    /**
     * offset counts skipped rows, not pages: page 3 with pageSize 10 needs offset 20 and returns
     * rows 21 to 30.
     */
    @Select("select * from d_app_help_items where enabled = 1 and category_id = #{categoryId} order by queue limit #{offset}, #{pageSize}")
    List<AppHelpItemDO> getEnabledHelpItemsByCategoryId(@Param("categoryId") int categoryId, @Param("offset") int offset,
                                                        @Param("pageSize") int pageSize);

    @Select("select count(1) from d_app_help_items where enabled = 1 and category_id = #{categoryId}")
    int countEnabledHelpItemsByCategoryId(@Param("categoryId") int categoryId);

    /**
     * A null tag drops the filter and pages over all enabled items. Otherwise the tag is a
     * substring match, so "pay" also matches a tags value containing "repayment".
     */
    @Select("<script>" +
            "select * from d_app_help_items where enabled = 1 " +
            "<if test=\"tag!=null\"> and tags like concat('%', #{tag}, '%') </if> " +
            "order by queue limit #{offset}, #{pageSize}" +
            "</script>")
    List<AppHelpItemDO> getEnabledHelpItemsByTag(@Param("tag") String tag, @Param("offset") int offset, @Param("pageSize") int pageSize);

    @Select("<script>" +
            "select count(1) from d_app_help_items where enabled = 1 " +
            "<if test=\"tag!=null\"> and tags like concat('%', #{tag}, '%') </if>" +
            "</script>")
    int countEnabledHelpItemsByTag(@Param("tag") String tag);

    /**
     * Returns null when no enabled item has this id.
     */
    @Select("select * from d_app_help_items where enabled = 1 and id = #{id}")
    AppHelpItemDO getEnabledHelpItemById(@Param("id") Integer id);

}
