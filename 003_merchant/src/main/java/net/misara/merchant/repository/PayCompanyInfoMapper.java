/*
 * MyBatis mapper over s_paycompany_info that returns the full list of payment-company rows, a
 * code-0 subset ordered by account number, two currency lookups by id, and one account number
 * picked by code, currency and sub type. Snake_case columns are aliased to camelCase in SQL, and
 * @Results maps those aliases onto PayCompanyInfo properties. Unaliased columns such as id, name,
 * code, attribute and currency depend on matching property names. The methods share no state, so
 * calls are independent.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.PayCompanyInfo;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface PayCompanyInfoMapper {

    @Select("SELECT id, name, code, sub_type as subType, account_no as accountNo, account_name as accountName,"
            + " account_password as accountPassword, basic_rate as basicRate, pay_rate as payRate, fixed_fee as fixedFee, max_fee as maxFee,"
            + " attribute, currency, currency_additional as currencyAdditional FROM s_paycompany_info")
    @Results(value = { @Result(property = "subType", column = "subType"),
            @Result(property = "accountNo", column = "accountNo"),
            @Result(property = "accountName", column = "accountName"),
            @Result(property = "accountPassword", column = "accountPassword"),
            @Result(property = "basicRate", column = "basicRate"),
            @Result(property = "fixedFee", column = "fixedFee"),
            @Result(property = "maxFee", column = "maxFee"),
            @Result(property = "payRate", column = "payRate") })
    List<PayCompanyInfo> getAllPayCompanyInfo();

    /**
     * Joins s_currency so the numeric currency id stored on the company row is returned as the
     * s_currency.currency value. It returns null when no row matches, and MyBatis throws if more
     * than one row matches.
     */
    @Select("SELECT s_currency.currency FROM s_currency,s_paycompany_info WHERE s_currency.id = s_paycompany_info.currency and s_paycompany_info.id = #{id}")
    String getCurrencyByPaycompanyId(int id);

    @Select("SELECT currency_additional FROM s_paycompany_info WHERE id = #{id}")
    String getCurrencyAdditionalByPaycompanyId(int id);

    /**
     * Uses the same projection as getAllPayCompanyInfo but without fixed_fee and max_fee, so
     * fixedFee and maxFee stay unset on these objects. Only rows with code 0 are returned, sorted
     * by account_no.
     */
    @Select("SELECT id, name, code, sub_type as subType, account_no as accountNo,"
            + " account_name as accountName, account_password as accountPassword, basic_rate as basicRate,"
            + " pay_rate as payRate, attribute, currency, currency_additional as currencyAdditional"
            + " FROM s_paycompany_info WHERE code = 0 ORDER BY account_no")
    @Results(value = { @Result(property = "subType", column = "subType"),
            @Result(property = "accountNo", column = "accountNo"),
            @Result(property = "accountName", column = "accountName"),
            @Result(property = "accountPassword", column = "accountPassword"),
            @Result(property = "basicRate", column = "basicRate"),
            @Result(property = "payRate", column = "payRate") })
    List<PayCompanyInfo> getAllPayEaseCompanies();

    /**
     * Returns account_no for the one row with code 2, the given currency and currencyAdditional,
     * and sub_type 'ONLINE'. A null argument compares with = NULL and matches nothing, so the
     * result is null. Several matches make MyBatis throw.
     */
    @Select("SELECT account_no FROM s_paycompany_info WHERE code=2 AND currency=#{currency} AND currency_additional=#{currencyAdditional} AND sub_type='ONLINE'")
    String getWechatPaymentAppId(@Param("currency") Integer currency, @Param("currencyAdditional") String currencyAdditional);
}
