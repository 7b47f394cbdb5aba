/*
 * MyBatis mapper that reads wallet rows from d_wallet by wallet code. Some methods join the wallet
 * to its organisation and that organisation's users, and the rest read single wallet columns. The
 * joins require users.organisation_id and wallet.organisation_id to equal the same organisation
 * id, so a wallet without any user in its organisation returns nothing.
 */
package net.misara.merchant.repository;

import net.misara.common.domain.StoreInfo;
import net.misara.merchant.model.AccountOrganisationUser;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AccountOrganisationUserMapper {

    /**
     * Matches one wallet and one user code in the same organisation, so it returns null when the
     * user belongs to another organisation. The aliases match the property names in the result
     * mapping.
     */
    @Select("select d_wallet.amount_limitation as amountLimitation, d_organisation.id as merhantId, d_wallet.wechat_mcc_code as wechatMccCode, d_wallet.mcc_code as mccCode, d_wallet.code as accountCode, d_wallet.currency as currency, d_wallet.amount as amount, d_wallet.sub_appid as subAppid, d_wallet.active as active, d_users.code as userCode, d_wallet.channel_type as channelType from d_wallet,d_organisation, d_users where d_users.organisation_id = d_organisation.id and d_wallet.organisation_id = d_organisation.id and d_users.code = #{mcode} and d_wallet.code = #{acode}")
    @Results({

            @Result(property = "mccCode", column = "mccCode"),
            @Result(property = "wechatMccCode", column = "wechatMccCode"),
            @Result(property = "accountCode", column = "accountCode"),
            @Result(property = "merhantId", column = "merhantId"),
            @Result(property = "currency", column = "currency"),
            @Result(property = "userCode", column = "userCode"),
            @Result(property = "subAppid", column = "subAppid"),
            @Result(property = "channelType", column = "channelType"),
            @Result(property = "active", column = "active"),
    })
    AccountOrganisationUser getAccountOrganisationUser(@Param("mcode") String merchantCode, @Param("acode") String accountCode);


    /**
     * Filters on the wallet code only, so the join yields one row per user of the organisation.
     * MyBatis throws when a single-object method gets more than one row, so callers rely on the
     * organisation having one user.
     */
    @Select("select d_organisation.id as merhantId, d_wallet.code as accountCode, d_wallet.currency as currency, d_wallet.amount as amount, d_users.code as userCode from d_wallet,d_organisation, d_users where d_users.organisation_id = d_organisation.id and d_wallet.organisation_id = d_organisation.id and d_wallet.code = #{acode}")
    @Results({

            @Result(property = "accountCode", column = "accountCode"),
            @Result(property = "merhantId", column = "merhantId"),
            @Result(property = "currency", column = "currency"),
            @Result(property = "userCode", column = "userCode")
    })
    AccountOrganisationUser getOrgAccount(String acode);

    /**
     * Each single-column lookup returns null when no wallet has the code.
     */
    @Select("select store_id from d_wallet where d_wallet.code = #{acode}")
    String getStoreIdByAccount(@Param("acode") String acode);

    @Select("select store_id as storeId, store_name as storeName from d_wallet where code=#{acode}")
    StoreInfo getStoreInfoByAccount(String acode);

    @Select("select sub_mch_id from d_wallet where d_wallet.code = #{acode}")
    String getSubMccIdByAccount(@Param("acode") String acode);

    /**
     * The return type is primitive, so when no wallet matches MyBatis throws a binding error
     * instead of returning a value.
     */
    @Select("select currency from d_wallet where d_wallet.code = #{acode}")
    int getCurrencyByAccount(@Param("acode") String acode);

    @Select("select mcc_code from d_wallet where d_wallet.code = #{acode}")
    String getMccCodeByAccount(@Param("acode") String acode);

    @Select("select sub_appid from d_wallet where d_wallet.code = #{acode}")
    String getSubAppidByAccount(@Param("acode") String acode);

}
