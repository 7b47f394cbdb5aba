/*
 * Reads the enabled ticket entries, sorted by ascending queue value.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppTicketEntryDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

/**
 * MyBatis builds the implementation from the annotated SQL, so the interface has no Java body.
 */
@Mapper
@Repository
public interface AppTicketEntryMapper {

  /**
   * Get enabled ticket entries.
   * @return
   */
  @Select("select * from d_app_ticket_entries where enabled = 1 order by queue asc")
  List<AppTicketEntryDO> getTicketEntries();

}
