/*
 * Stores organisation roles in d_roles as a name, an orgid and a permissions column. The selects
 * alias permissions to permission_list so the value lands in OrgRole's permission_list property.
 * Writes bind that same property back to the permissions column.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.OrgRole;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

/**
 * Mybatis mapper for orgRole
 *
 */
@Repository
@Mapper
public interface OrgRoleMapper {

    @Select("SELECT id, name, orgid, permissions as permission_list FROM d_roles WHERE id = #{roleID}")
    @Results(@Result(property = "permission_list", column = "permissions"))
    OrgRole getOrgRoleByID(int roleID);

    @Select("SELECT id, name, orgid, permissions as permission_list FROM d_roles WHERE orgid = #{orgID}")
    @Results(@Result(property = "permission_list", column = "permissions"))
    List<OrgRole> getOrgRoleList(int orgID);

    /**
     * Changes only permissions, and only when both id and orgid match. A role id paired with a
     * different organisation matches nothing and returns 0.
     */
    @Update(
            "update d_roles set permissions = #{permission_list} "
                    + "where id = #{id} and orgid = #{orgid}")
    int update(OrgRole orgRole);

    /**
     * When the row hits an existing unique key, ON DUPLICATE KEY UPDATE overwrites name, orgid and
     * permissions instead of failing. MySQL reports 1 for a new row, 2 for an updated row and 0
     * when nothing changed. id is not supplied.
     */
    @Insert("INSERT INTO "
            + "d_roles(name,orgid,permissions) "
            + "VALUES(#{name},#{orgid},#{permission_list}) "
            + "ON DUPLICATE KEY UPDATE name=#{name}, orgid=#{orgid}, permissions=#{permission_list}")
    int insert(OrgRole orgRole);

    /**
     * Deletes by role id alone and returns 0 when no role has that id.
     */
    @Delete("DELETE FROM d_roles WHERE id = #{roleID}")
    int delete(int roleID);
}
