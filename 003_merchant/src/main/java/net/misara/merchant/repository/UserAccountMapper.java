/*
 * Manages links in d_useraccount between user codes and wallet codes, each with a disabled flag,
 * and reads the linked wallets. The two count queries return 0 when no link exists, so callers
 * test for a value above zero.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.OrgWallet;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface UserAccountMapper {

    @Delete("delete from d_useraccount where account_code=#{walletCode}")
    int deleteUserWalletByWallet(String walletCode);

    /**
     * The lone argument binds to #{user_code} despite the name and removes every wallet link of
     * that user.
     */
    @Delete("delete from d_useraccount where user_code=#{user_code}")
    int deleteUserWalletByUser(String userCode);

    /**
     * Changes the flag on every user's link to this wallet, not on a single link.
     */
    @Update("update d_useraccount set disabled=#{disabled} where account_code=#{walletCode}")
    int updateUserWallet(@Param("walletCode") String walletCode,
                         @Param("disabled") Integer disabled);

    @Insert("insert into d_useraccount(user_code, account_code, disabled) values(#{userCode}, #{accountCode}, #{disabled})")
    int addUserWallet(@Param("userCode") String userCode,
                      @Param("accountCode") String accountCode,
                      @Param("disabled") Integer disabled);

    /**
     * Column aliases match OrgWallet property names, and links are returned whatever their
     * disabled flag.
     */
    @Select("select code as accountCode, currency, amount, account_name as accountName, account_logo as accountLogo, website_url as websiteUrl, organisation_id as organisationId, sub_mch_id as subMchId, disabled, create_date as createDate, modify_date as modifyDate from d_wallet, d_useraccount where d_wallet.code = d_useraccount.account_code and d_useraccount.user_code = #{userCode}")
    List<OrgWallet> getWalletsByUser(String userCode);

    @Select("select code as accountCode from d_wallet, d_useraccount where d_wallet.code = d_useraccount.account_code and d_useraccount.user_code = #{userCode}")
    List<String> getWalletsIdByUser(String userCode);

    /**
     * Keeps only enabled links, comparing disabled against the string '0'; #{walletID} takes the
     * single argument.
     */
    @Select("select user_code from d_useraccount where '0' = d_useraccount.disabled and d_useraccount.account_code = #{walletID}")
    List<String> getWalletsUserlistByWalletID(String walletCode);

    /**
     * Returns a count above zero only when the link exists and is enabled; the next method ignores
     * the flag.
     */
    @Select("select count(0) from d_useraccount where user_code = #{userCode} and account_code = #{accountCode} and disabled = 0")
    int isUserBindToEnableWallet(@Param("userCode") String userCode,
                                 @Param("accountCode") String accountCode);

    @Select("select count(0) from d_useraccount where user_code = #{userCode} and account_code = #{accountCode}")
    int isUserBindToWallet(@Param("userCode") String userCode,
                           @Param("accountCode") String accountCode);
}
