/*
 * Reads and changes merchant wallet rows in d_wallet, and finds a user's wallets through
 * d_useraccount, which links user_code to account_code. Column aliases map onto OrgWallet
 * properties by name. Each select fills a different subset, so fields such as credit, openid or
 * amountLimitation stay null when the chosen query leaves them out. Balance changes are relative
 * updates computed inside the database, so concurrent adjustments add up instead of overwriting
 * each other. getOrgWalletByCodeForUpdate lets a transaction lock a row before reading and
 * changing it.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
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
public interface OrgWalletMapper {
    /**
     * Returns the account codes linked to the user, or an empty list when there are none.
     */
    @Select("select account_code from d_useraccount where user_code=#{userId}")
    List<String> getOrgWalletByUserId(String userId);

    /**
     * The widest projection: it adds threshold, the secmerchant fields, active, version and
     * currency_additional. threshold is loaded into overRefundThreshold. credit and openid are not
     * selected and stay null.
     */
    @Select("select amount_limitation as amountLimitation ," +
            "threshold as overRefundThreshold, " +  
            " wechat_mcc_code as wechatMccCode, " + 
            "code as accountCode, " +
            "organisation_id as organisationId, " +
            "currency, " +
            "amount, " +
            "unavailable_amount as unavailableAmount, " +
            "disabled, " +
            "account_name as accountName, " +
            "account_logo as accountLogo, " +
            "website_url as websiteUrl, " +
            "sub_mch_id as subMchId, " +
            "mcc_code as mccCode, " +  
            "payment_method as paymentMethod, " + 
            "create_date as createDate, " +
            "modify_date as modifyDate, " +
            "secmerchant_name as secmerchantName, " +
            "secmerchant_id as secmerchantId, " +
            "secmerchant_country_code as secmerchantCountryCode, " +
            "secmerchant_refer_url as secmerchantReferUrl, " +
            "active, " +
            "version, " +
            "currency_additional as currencyAdditional, " +
            "channel_type as channelType " +
            "from d_wallet where code = #{code}")
    OrgWallet getOrgWalletByCode(String code);

    /**
     * Comma join: only wallets of the organisation that are also linked to the user come back. A
     * user who holds none of the organisation's wallets gets an empty list.
     */
    @Select("select w.amount_limitation as amountLimitation, " +
            "w.code as accountCode, " +
            "w.organisation_id as organisationId, " +
            "w.currency, " +
            "w.amount, " +
            "w.credit, " +
            "w.unavailable_amount as unavailableAmount, " +
            "w.disabled, " +
            "w.account_name as accountName, " +
            "w.account_logo as accountLogo, " +
            "w.website_url as websiteUrl, " +
            "w.sub_mch_id as subMchId, " +
            "w.mcc_code as mccCode, " +
            "w.payment_method as paymentMethod, " +
            "w.create_date as createDate, " +
            "w.modify_date as modifyDate, " +
            "w.openid, " +
            "w.channel_type as channelType " +
            "from d_wallet w, d_useraccount ua where w.organisation_id = #{orgId} and " +
            "w.code=ua.account_code and ua.user_code=#{userId}")
    List<OrgWallet> getWalletByOrgAndUser(@Param("orgId") Integer orgId, @Param("userId") String userId);

    /**
     * Returns null both when the code is unknown and when the wallet exists but is not linked to
     * the user. A non-null result therefore shows that the user holds this wallet.
     */
    @Select("select w.code as accountCode, " +
            "w.organisation_id as organisationId, " +
            "w.currency, " +
            "w.amount, " +
            "w.credit, " +
            "w.unavailable_amount as unavailableAmount, " +
            "w.disabled, " +
            "w.account_name as accountName, " +
            "w.account_logo as accountLogo, " +
            "w.website_url as websiteUrl, " +
            "w.sub_mch_id as subMchId, " +
            "w.mcc_code as mccCode, " +
            "w.payment_method as paymentMethod, " +
            "w.create_date as createDate, " +
            "w.modify_date as modifyDate, " +
            "w.openid, " +
            "w.channel_type as channelType " +
            "from d_wallet w, d_useraccount ua where w.code = #{accountCode} and " +
            "ua.account_code=w.code and ua.user_code=#{userId}")
    OrgWallet getOrgWallet(@Param("accountCode") String accountCode, @Param("userId") String userId);

    /**
     * Looks up a name within one organisation. Two wallets with the same name there make this
     * single-object call throw.
     */
    @Select("select code as accountCode, " +
            "organisation_id as organisationId, " +
            "currency, " +
            "unavailable_amount as unavailableAmount, " +
            "amount, " +
            "credit, " +
            "disabled, " +
            "account_name as accountName, " +
            "account_logo as accountLogo, " +
            "website_url as websiteUrl, " +
            "sub_mch_id as subMchId, " +
            "mcc_code as mccCode, " +
            "payment_method as paymentMethod, " +
            "create_date as createDate, " +
            "modify_date as modifyDate " +
            "from d_wallet where organisation_id=#{orgId} and account_name=#{name}")
    OrgWallet getOrgWalletByName(@Param("name") String name, @Param("orgId") Integer orgId);

    /**
     * FOR UPDATE takes an InnoDB row lock that is held until the surrounding transaction ends, so
     * concurrent lockers of the same code wait. Under autocommit the lock ends with this
     * statement, so the read and the following write must run in one transaction.
     */
    @Select("select amount_limitation as amountLimitation," +
            " code as accountCode," +
            " organisation_id as organisationId," +
            " currency," +
            " amount," +
            " credit, " +
            "unavailable_amount as unavailableAmount," +
            " disabled," +
            " account_name as accountName, " +
            "account_logo as accountLogo," +
            " website_url as websiteUrl," +
            " sub_mch_id as subMchId," +
            " mcc_code as mccCode," +
            " payment_method as paymentMethod, " +
            "create_date as createDate, " +
            "modify_date as modifyDate from d_wallet where code = #{code} for update")
    OrgWallet getOrgWalletByCodeForUpdate(String code);


    /**
     * Returns every wallet of the organisation, or an empty list when there are none.
     */
    @Select("select code as accountCode, " +
            "organisation_id as organisationId, " +
            "currency, " +
            "amount, " +
            "credit, " +
            "unavailable_amount as unavailableAmount, " +
            "disabled, " +
            "account_name as accountName, " +
            "account_logo as accountLogo, " +
            "website_url as websiteUrl, " +
            "sub_mch_id as subMchId, " +
            "mcc_code as mccCode, " +
            "payment_method as paymentMethod, " +
            "create_date as createDate, " +
            "modify_date as modifyDate " +
            "from d_wallet where organisation_id=#{organisationId}")
    List<OrgWallet> getOrgWalletByOrgId(int organisationId);

    @Select("select code from d_wallet where organisation_id=#{organisationId}")
    List<String> getOrgWalletIdListByOrgId(int organisationId);

    /**
     * Has no filter: it reads the whole table and returns one object per wallet.
     */
    @Select("select code as accountCode, " +
            "organisation_id as organisationId, " +
            "currency, " +
            "amount, " +
            "credit, " +
            "unavailable_amount as unavailableAmount, " +
            "disabled, " +
            "account_name as accountName, " +
            "account_logo as accountLogo, " +
            "website_url as websiteUrl, " +
            "sub_mch_id as subMchId, " +
            "mcc_code as mccCode, " +
            "payment_method as paymentMethod, " +
            "create_date as createDate, " +
            "modify_date as modifyDate, " +
            "openid " +
            "from d_wallet")
    List<OrgWallet> getAllOrgWallet();

    /**
     * <where> adds WHERE only when a test passes and drops a leading AND. For example,
     * organisationId null with currency USD gives WHERE currency = ?, and both set gives both
     * conditions. Both null gives no WHERE at all, so every wallet is returned, as getAllOrgWallet
     * does.
     */
    @Select(
            "<script>" +
                    "select code as accountCode, " +
                    "organisation_id as organisationId, " +
                    "currency, " +
                    "amount, " +
                    "credit, " +
                    "unavailable_amount as unavailableAmount, " +
                    "disabled, " +
                    "account_name as accountName, " +
                    "account_logo as accountLogo, " +
                    "website_url as websiteUrl, " +
                    "sub_mch_id as subMchId, " +
                    "mcc_code as mccCode, " +
                    "payment_method as paymentMethod, " +
                    "create_date as createDate, " +
                    "modify_date as modifyDate " +
                    "from d_wallet " +
                    "<where>" +
                    "<if test=\"organisationId!=null\">" +
                    "organisation_id=#{organisationId}" +
                    "</if>" +
                    "<if test=\"currency!=null\">" +
                    " and currency=#{currency}" +
                    "</if>" +
                    "</where>" +
                    "</script>")
    List<OrgWallet> getOrgWalletByCondition(OrgWallet orgWallet);

    /**
     * Columns not listed, such as unavailable_amount, amount_limitation and openid, take their
     * table defaults. store_id is written here, though no select in this mapper reads it back.
     */
    @Insert("insert into d_wallet(code, currency, amount, credit, account_name, account_logo, website_url, " +
            "organisation_id, disabled, mcc_code, sub_mch_id, store_id, " +
            "payment_method, create_date, modify_date) " +
            "values(#{accountCode}, #{currency}, #{amount}, " +
            "#{credit}, #{accountName}, #{accountLogo}, " +
            "#{websiteUrl}, #{organisationId}, #{disabled}, #{mccCode}, " +
            "#{subMchId}, #{storeId}, #{paymentMethod}, #{createDate}, #{modifyDate})")
    int addWallet(OrgWallet orgWallet);

    /**
     * Removes the wallet row only; d_useraccount links to its code are not removed by this
     * statement.
     */
    @Delete("delete from d_wallet where code=#{code}")
    int deleteWalletByCode(String code);

    /**
     * Each non-null field adds "column=value," and modify_date is always written last, which keeps
     * the comma list valid however many fields are set. Null fields are left unchanged, so this
     * cannot clear a column, but a null modifyDate sets modify_date to NULL. Example: accountName
     * and modifyDate set give SET account_name=?, modify_date=? WHERE code=?. amount is set
     * absolutely here, unlike the relative updates.
     */
    @Update("<script>" +
            " update d_wallet set " 
            + "<if test=\"amount != null\"> amount=#{amount}," +
            "</if>"
            + "<if test=\"credit != null\"> credit=#{credit}," +
            "</if>"
            + "<if test=\"unavailableAmount != null\"> unavailable_amount=#{unavailableAmount}," +
            "</if>"
            + "<if test=\"accountName != null\"> account_name=#{accountName}," +
            "</if>"
            + "<if test=\"accountLogo != null\"> account_logo=#{accountLogo}," +
            "</if>"
            + "<if test=\"currency != null\"> currency=#{currency}," +
            "</if>"
            + "<if test=\"websiteUrl != null\"> website_url=#{websiteUrl}," +
            "</if>"
            + "<if test=\"paymentMethod != null\"> payment_method=#{paymentMethod}," +
            "</if>"
            + "<if test=\"disabled != null\"> disabled=#{disabled}," +
            "</if>"
            + "<if test=\"mccCode != null\"> mcc_code=#{mccCode}," +
            "</if>"
            + "<if test=\"subMchId != null\"> sub_mch_id=#{subMchId}," +
            "</if>"
            + "modify_date=#{modifyDate}" 
            + " where code=#{accountCode}" 
            + "</script>")
    int updateWallet(OrgWallet orgWallet);

    /**
     * Adds money to the stored amount in one statement, so concurrent calls accumulate. Negative
     * money subtracts: 100 with -30 leaves 70. Returns 0 when no wallet has the code.
     */
    @Update("update d_wallet set amount = amount + #{money} where code = #{code}")
    int updateWalletAmountByCode(@Param("code") String code, @Param("money") BigDecimal money);

    /**
     * Applies the same relative adjustment as updateWalletAmountByCode, but to credit.
     */
    @Update("update d_wallet set credit = credit + #{money} where code = #{code}")
    int updateWalletCreditByCode(@Param("code") String code, @Param("money") BigDecimal money);

    /**
     * Changes amount and unavailable_amount together in one statement. Example: amount 100 and
     * unavailable 0, with money 50 and unavailableMoney 50, become 150 and 50.
     */
    @Update("update d_wallet set amount = amount + #{money}, unavailable_amount = unavailable_amount + #{unavailableMoney} " +
            "where code = #{code}")
    int updateWalletAmountByCodeForInvoice(@Param("code") String code, @Param("money") BigDecimal money, @Param(
            "unavailableMoney") BigDecimal unavailableMoney);

    /** The number of the highest wallet code (W000000042 gives 42), 0 when there is none. */
    @Select("SELECT IFNULL(MAX(CAST(SUBSTRING(code, 2) AS UNSIGNED)), 0) FROM d_wallet WHERE code LIKE 'W%'")
    long getMaxWalletNumber();
}
