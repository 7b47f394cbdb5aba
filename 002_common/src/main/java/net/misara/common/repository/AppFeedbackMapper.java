/*
 * Writes one user feedback record into d_app_feedback, binding each column to the matching
 * property of the passed object through MyBatis parameter binding.
 */
package net.misara.common.repository;

import net.misara.common.model.AppFeedbackDO;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppFeedbackMapper {

    /**
     * Returns the number of inserted rows. The created value comes from the caller, and
     * useGeneratedKeys asks the JDBC driver to report the new row's generated key.
     */
    @Insert("insert into d_app_feedback (category_id,"
            + " user_id,"
            + " app_version,"
            + " platform,"
            + " device_brand,"
            + " device_model,"
            + " os_version,"
            + " content,"
            + " images,"
            + " created)"
            + " values(#{categoryId}, #{userId}, #{appVersion}, #{platform},"
            + " #{deviceBrand}, #{deviceModel}, #{osVersion}, #{content}, #{images}, #{created})")
    @Options(useGeneratedKeys = true)
    int insertAppFeedback(AppFeedbackDO appFeedbackDO);

}
