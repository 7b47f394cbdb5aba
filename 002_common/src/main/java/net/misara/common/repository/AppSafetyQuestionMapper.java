package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppSafetyDefaultQuestionDO;
import net.misara.common.model.AppSafetyQuestionDO;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

/**
 * Safety questions are stored per user, each row holding the English question, the Chinese
 * question and the answer. The delete matches on both user_id and the listed ids, so ids belonging
 * to another user are left alone and the returned row count can be lower than ids.size(). Callers
 * must pass at least one id, since the foreach otherwise leaves "id in" with no values.
 */
@Repository
@Mapper
public interface AppSafetyQuestionMapper {

  /**
   * Get all enabled safety default questions.
   * @return
   */
  @Select("select * from d_app_safety_default_questions where enabled = 1")
  List<AppSafetyDefaultQuestionDO> getSafetyDefaultQuestions();

  /**
   * Get a user's safety questions.
   * @param userId
   * @return
   */
  @Select("select * from d_app_safety_questions where user_id = #{userId}")
  List<AppSafetyQuestionDO> getUserSafetyQuestions(@Param("userId") String userId);

  /**
   * Count a user's safety questions.
   * @param userId
   * @return
   */
  @Select("select count(1) from d_app_safety_questions where user_id = #{userId}")
  int countUserSafetyQuestions(@Param("userId") String userId);

  /**
   * Add a safety question.
   * @param userId
   * @param questionEn
   * @param questionCn
   * @param answer
   * @param createdOn
   * @return
   */
  @Insert("insert into d_app_safety_questions (user_id, question, question_cn, answer, created)"
          + " values(#{userId}, #{question}, #{questionCn}, #{answer}, #{created})")
  int addUserSafetyQuestion(@Param("userId") String userId, @Param("question") String questionEn,
                            @Param("questionCn") String questionCn, @Param("answer") String answer,
                            @Param("created") String createdOn);

  /**
   * Delete a user's safety questions.
   * @param userId
   * @param ids
   * @return
   */
  @Delete("<script>  "
          + "delete from d_app_safety_questions where user_id = #{userId} and id in "
          + "    <foreach item=\"item\" index=\"index\" collection=\"ids\""
          + " open=\"(\" separator=\",\" close=\")\">"
          + "      #{item}"
          + "    </foreach>"
          + "</script>")
  int deleteUserSafetyQuestion(@Param("userId") String userId, @Param("ids") List<Integer> ids);

}
