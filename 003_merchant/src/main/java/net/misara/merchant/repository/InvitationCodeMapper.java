/*
 * Tracks a point balance per organisation in d_organisation_point and records sender-to-receiver
 * invitation pairs in d_invitation_code_details.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.merchant.model.InvitationCode;
import net.misara.merchant.model.OrgPointModel;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface InvitationCodeMapper {

    @Insert("INSERT INTO d_organisation_point(org_id, point)"
            + " VALUES(#{org_id}, #{point})")
    int saveScore(@Param("org_id") int org_id ,@Param("point") BigDecimal point);

    /**
     * Overwrites the balance with the given value rather than adding to it. It returns 0 when the
     * organisation has no row yet, so saveScore must create that row first.
     */
    @Update("update d_organisation_point set point = #{point} where org_id = #{org_id}")
    int updateScore(@Param("org_id") int org_id ,@Param("point") BigDecimal point);

    /**
     * Returns null when the organisation has no point row.
     */
    @Select("SELECT org_id as org_id, point as point FROM d_organisation_point WHERE org_id = #{org_id}")
    OrgPointModel findScore(@Param("org_id") int org_id);

    @Insert("INSERT INTO d_invitation_code_details(sender_id, receiver_id)"
            + " VALUES(#{sender_id}, #{receiver_id})")
    int addInvitationRecord(@Param("sender_id") int sender_id, @Param("receiver_id") int receiver_id);

    /**
     * Lists every pair stored for the sender, repeats included.
     */
    @Select("SELECT sender_id as sender_id, receiver_id as receiver_id FROM d_invitation_code_details"
            + " WHERE sender_id=#{sender_id}")
    List<InvitationCode> getInvitationSenderRecord(@Param("sender_id") int sender_id);
}
