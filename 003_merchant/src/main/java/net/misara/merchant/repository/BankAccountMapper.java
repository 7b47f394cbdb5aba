/*
 * MyBatis mapper for organisations' bank accounts: insert, update, lookup, soft delete and
 * default-account handling. Deleted accounts keep their row with is_del = 1, so each read decides
 * whether to filter on is_del. Account numbers are often matched with hyphens stripped, which
 * links accounts to transaction orders that store the number in another format. At most one
 * default per organisation and currency is kept by clearing all defaults before setting a new one.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.BankAccount;
import net.misara.common.model.BankAccountTypeDO;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface BankAccountMapper {
    /**
     * Joins the order to the paying organisation's live account whose number matches once hyphens
     * are removed on both sides, so "12-345" matches "12345". The where clause on dba columns
     * discards unmatched rows, so an order with no such account gives null. Because the method
     * returns a single object, MyBatis fails the call if several accounts match.
     */
    @Select("select dba.* from d_transaction_order dt " +
               "left join d_bank_account dba on replace(dt.bank_account, '-', '') = replace(dba.account_number, '-', '') " +
            "where dt.pay_org_id = dba.org_id " +
              " and dba.is_del = 0 " +
              " and dt.order_id = #{orderId}")
    BankAccount getBankAccountByTransactionId(@Param("orderId") String orderId);

    /**
     * Multi-table update: hyphens are stripped from both the stored account_number and the order's
     * number before comparing. Only non-deleted accounts of the paying organisation are touched.
     * Returns the count of changed rows.
     */
    @Update("update d_bank_account, d_transaction_order, d_organisation set d_bank_account.verify_status = #{verifyStatus} " +
            "where replace(d_bank_account.account_number, '-', '') = replace(d_transaction_order.bank_account, '-', '') " +
              " and d_bank_account.is_del = 0 " +
              " and d_bank_account.org_id = d_organisation.id " +
              " and d_transaction_order.pay_org_id = d_organisation.id " +
              " and d_transaction_order.order_id = #{orderId}")
    Integer updateBankAccountVerifyStatusByOrder(@Param("orderId") String orderId, @Param("verifyStatus") Integer verifyStatus);

    /**
     * The generated key is written back into bankAccountId on the passed object, so callers read
     * the new id from it after the insert. The files column is filled from filesStr.
     */
    @Insert("insert into d_bank_account(org_id, currency, register_bank, linkman_address, linkman_country, bank_branch, account_name," +
            "payee, account_number, default_enable, country, swift_code, branch_bank_address, intermediary_bank, email, tel, phone, fax, reason," +
            "status, line_number, more_information, is_del, create_date, modify_date, files) " +
            "values (#{orgId}, #{currency}, #{registerBank}, #{linkmanAddress}, #{linkmanCountry}, #{bankBranch}," +
            "#{accountName}, #{payee}, #{accountNumber}, #{defaultEnable}, #{country}, #{swiftCode}, #{branchBankAddress}, #{intermediaryBank}," +
            "#{email}, #{tel}, #{phone}, #{fax}, #{reason}, #{status}, #{lineNumber}, #{moreInformation}, #{isDel}, #{createDate}, #{modifyDate}, #{filesStr})")
    @Options(useGeneratedKeys = true, keyProperty = "bankAccountId")
    int insert(BankAccount bankAccount);

    /**
     * Overwrites every listed column from the object, so any property left null becomes NULL in
     * the row. Only create_date and org_id are left unchanged.
     */
    @Update("update d_bank_account " +
            "set currency=#{currency}, register_bank=#{registerBank}, linkman_address=#{linkmanAddress}, linkman_country=#{linkmanCountry}, bank_branch=#{bankBranch}, account_name=#{accountName}," +
            "payee=#{payee}, account_number=#{accountNumber}, default_enable=#{defaultEnable}, country=#{country}, swift_code=#{swiftCode}, branch_bank_address=#{branchBankAddress}, intermediary_bank=#{intermediaryBank}, email=#{email}, tel=#{tel}, phone=#{phone}, fax=#{fax}, reason=#{reason},"+
            "status=#{status}, line_number=#{lineNumber}, more_information=#{moreInformation}, is_del=#{isDel}, modify_date=#{modifyDate}, files=#{filesStr}, verify_status=#{verifyStatus} " +
            " where bank_account_id=#{bankAccountId}")
    @Options(useGeneratedKeys = true, keyProperty = "bankAccountId")
    int update(BankAccount bankAccount);

    /**
     * The trailing is_del condition is always applied, so isDel must be given, and the where tag
     * strips its leading "and" when every other filter is null. Passing 0 lists live accounts and
     * 1 lists soft-deleted ones. Every other null argument simply drops its filter.
     */
    @Select("<script>" +
            "select bank_account_id as bankAccountId, org_id as orgId, currency, register_bank as registerBank, linkman_address as linkmanAddress, " +
            "linkman_country as linkmanCountry, bank_branch as bankBranch, account_name as accountName," +
            "payee, account_number as accountNumber, default_enable as defaultEnable, country, swift_code as swiftCode, " +
            "branch_bank_address as branchBankAddress, intermediary_bank as intermediaryBank, email, tel, phone, " +
            "fax, reason, status, line_number as lineNumber, more_information as moreInformation, is_del as isDel, create_date as createDate, " +
            "modify_date as modifyDate, files as filesStr, verify_status as verifyStatus, estimate_verify_time as estimateVerifyTime " +
            " from d_bank_account" +
            " <where>" +
            "<if test=\" orgId != null\"> org_id=#{orgId} </if>" +
            "<if test=\" bankAccountId != null\"> and bank_account_id=#{bankAccountId} </if>" +
            "<if test=\" currency != null\"> and currency=#{currency} </if>" +
            "<if test=\" accountNumber != null\"> and account_number=#{accountNumber} </if>" +
            "<if test=\" accountName != null\"> and account_name=#{accountName} </if> " +
            "and is_del = #{isDel}" +
            "</where>" +
            "</script>")
    List<BankAccount> getUserBankAccounts(@Param("orgId") Integer orgId,
                                          @Param("bankAccountId") Integer bankAccountId,
                                          @Param("currency") Integer currency,
                                          @Param("accountNumber") String accountNumber,
                                          @Param("accountName") String accountName,
                                          @Param("isDel") Integer isDel);

    /**
     * Narrower form of getUserBankAccounts that always keeps only live accounts (is_del = 0). It
     * filters by organisation and optionally by currency.
     */
    @Select("<script>" +
            "select bank_account_id as bankAccountId, org_id as orgId, currency, register_bank as registerBank, linkman_address as linkmanAddress, linkman_country as linkmanCountry, bank_branch as bankBranch, account_name as accountName," +
            "payee, account_number as accountNumber, default_enable as defaultEnable, country, swift_code as swiftCode, branch_bank_address as branchBankAddress, intermediary_bank as intermediaryBank, email, tel, phone, fax, reason, status, line_number as lineNumber, more_information as moreInformation, is_del as isDel, create_date as createDate, modify_date as modifyDate, files as filesStr, verify_status as verifyStatus, estimate_verify_time as estimateVerifyTime " +
            " from d_bank_account" +
            " <where>" +
            "<if test=\" orgId != null\"> org_id=#{orgId} </if>" +
            "<if test=\" currency != null\"> and currency=#{currency} </if> " +
            "and is_del = 0" +
            "</where>" +
            "</script>")
    List<BankAccount> getUserBankAccountList(@Param("orgId") Integer orgId, @Param("currency") Integer currency);

    @Delete("UPDATE d_bank_account SET is_del=1, modify_date=now() where org_id=#{orgId} and bank_account_id=#{bankAccountId}")
    int delete(@Param("orgId") Integer orgId, @Param("bankAccountId") Integer bankAccountId);

    /**
     * Reads by primary key with no is_del filter, so soft-deleted accounts are returned as well.
     */
    @Select("Select * from d_bank_account where bank_account_id=#{bankID}")
    BankAccount getBank(@Param("bankID") Integer bankID);

    /**
     * Only the stored number has hyphens removed, so accountNum must be passed without hyphens to
     * match. Deleted accounts are included.
     */
    @Select("Select * from d_bank_account where replace(account_number, '-', '')=#{accountNum} and org_id=#{orgId}")
    List<BankAccount> getBankByAccountAndOrgId(@Param("accountNum") String accountNum, @Param("orgId") Integer orgId);

    /**
     * Expects at most one live default per organisation and currency; the single-object return
     * fails in MyBatis if several rows match.
     */
    @Select("SELECT * FROM d_bank_account WHERE org_id=#{orgId} and currency=#{currency} and is_del=0 and default_enable=1")
    BankAccount getDefaultBank(@Param("orgId") Integer orgId, @Param("currency") Integer currency);

    /**
     * Resets the default flag on every account of the organisation and currency, deleted ones
     * included. Doing this before marking a new default keeps getDefaultBank down to one row.
     */
    @Update("UPDATE d_bank_account SET default_enable=0, modify_date=#{modifyDate} WHERE org_id=#{orgId} and currency=#{currency}")
    int clearDefaultBankAccount(@Param("orgId") Integer orgId,
                                @Param("currency") Integer currency,
                                @Param("modifyDate") String modifyDate);

    /**
     * modify_date is always written; default_enable is set only when the OGNL test on
     * defaultEnable is true, otherwise only the timestamp changes.
     */
    @Update({
            "<script>",
            "UPDATE d_bank_account SET modify_date=#{modifyDate} ",
            "<if test=\"defaultEnable\">, default_enable=#{defaultEnable} </if>",
            "WHERE bank_account_id=#{bankAccountId}",
            "</script>"
    })
    int updateByCondition(BankAccount bankAccount);

    /**
     * Each bank name becomes a bound parameter in the IN list, so the list is expected to be
     * non-empty.
     */
    @Select({
            "<script>",
            "   select * from d_bank_account_types",
            "   <where>",
            "       bank in",
            "       <foreach item=\"item\" index=\"index\" collection=\"bankNames\"" +
            "           open=\"(\" separator=\",\" close=\")\"> " +
            "           #{item}" +
            "       </foreach>",
            "   </where>",
            "</script>"
         })
    List<BankAccountTypeDO> getBankAccountTypes(@Param("bankNames") List<String> bankNames);

    /**
     * Takes the user's accounts through the d_user_bank_account link table, keeping live ones with
     * status 0 or 1. Orders the default account first, then by ascending id.
     */
    @Select("select * from d_bank_account where bank_account_id in (select bank_account_id from d_user_bank_account where user_id = #{userId}) and is_del = 0 and status in (0, 1) order by default_enable desc, bank_account_id asc")
    List<BankAccount> getBankAccountsForPaymentByUserId(@Param("userId") String userId);
}
