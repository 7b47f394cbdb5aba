/*
 * Records one DataZoo verification attempt per call by inserting a row into the verification log
 * table.
 */
package net.misara.common.repository;

import net.misara.common.model.DataZooVerificationLog;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * Each placeholder binds the same-named property of the log object, and the int result is the
 * inserted row count.
 */
@Repository
@Mapper
public interface DataZooVerificationLogMapper {
  
  /**
   * Add a DataZoo verification log.
   * @param log
   * @return
   */
  @Insert("insert into d_datazoo_verification_logs (type, user_id, successful, reference, request,"
          + " response, created_on)"
          + " values(#{type}, #{userId}, #{successful}, #{reference}, #{request},"
          + " #{response}, #{createdOn})")
  int addDataZooVerificationLog(DataZooVerificationLog log);
  
}
