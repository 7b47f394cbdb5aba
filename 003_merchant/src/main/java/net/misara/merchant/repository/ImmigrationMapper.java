/*
 * Loads every row of the old and the new WeChat user tables into WechatUser lists, with no filter
 * or paging.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.WechatUser;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface ImmigrationMapper {

    @Select("SELECT * FROM d_wechat_users_old")
    List<WechatUser> findAllOld();

    @Select("SELECT * FROM d_wechat_users")
    List<WechatUser> findAllNew();
}
