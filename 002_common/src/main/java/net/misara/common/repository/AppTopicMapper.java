package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppTopicDO;
import net.misara.common.model.AppTopicGroupDO;
import net.misara.common.model.AppTopicItemDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

/**
 * Topic groups and topics are limited to enabled rows and ordered by queue. getTopicById has no
 * enabled filter, so it also finds disabled topics. A null type or null itemTypes drops that
 * filter. A non-null but empty itemTypes list leaves "in" with no values. getTopicItemById returns
 * null when the id exists but its item_type differs.
 */
@Repository
@Mapper
public interface AppTopicMapper {

  /**
   * Get enabled topic groups.
   * @return
   */
  @Select("select * from d_app_topic_groups where enabled = 1 order by queue")
  List<AppTopicGroupDO> getTopicGroups();

  /**
   * Get enabled topics by type.
   * @param type
   * @return
   */
  @Select("<script>"
          + "select * from d_app_topics where enabled = 1"
          + " <if test=\"type!=null\"> and type = #{type} </if>"
          + "order by queue"
          + "</script>")
  List<AppTopicDO> getTopicsByType(@Param("type") Integer type);

  /**
   * Get enabled topics by topic group ID.
   * @param groupId
   * @return
   */
  @Select("select * from d_app_topics where enabled = 1 and group_id = #{groupId} order by queue")
  List<AppTopicDO> getTopicsByGroupId(@Param("groupId") Integer groupId);

  /**
   * Get topic by ID.
   * @param id
   * @return
   */
  @Select("select * from d_app_topics where id = #{id}")
  AppTopicDO getTopicById(@Param("id") Integer id);

  /**
   * Get topic items by topic ID and topic item types.
   * @param topicId
   * @param itemTypes
   * @return
   */
  @Select("<script>"
          + "select * from d_app_topic_items where topic_id = #{topicId} "
          + "  <if test=\"itemTypes!=null\"> "
          + "and item_type in "
          + "    <foreach item=\"item\" index=\"index\" collection=\"itemTypes\""
          + " open=\"(\" separator=\",\" close=\")\">"
          + "      #{item}"
          + "    </foreach>"
          + "  </if> "
          + " order by queue asc"
          + "</script>")
  List<AppTopicItemDO> getTopicItemsByTopicId(@Param("topicId") Integer topicId,
                                              @Param("itemTypes") List<Integer> itemTypes);

  /**
   * Get topic item by topic item ID and topic item type.
   * @param topicItemId
   * @param itemType
   * @return
   */
  @Select("select * from d_app_topic_items where id = #{topicItemId} and item_type = #{itemType}")
  AppTopicItemDO getTopicItemById(@Param("topicItemId") Integer topicItemId,
                                  @Param("itemType") Integer itemType);
}
