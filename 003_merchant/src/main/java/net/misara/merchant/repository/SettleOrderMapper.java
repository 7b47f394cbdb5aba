/*
 * Stores settlement orders in d_settle_order and serves the filtered listing, key lookups and
 * parent grouping built on them. countOrders and getOrdersByPage share one filter built from a
 * SettleQueryCondition, so a page and its total agree. update patches status fields.
 * updateParentId links a set of orders under one parent id, which getOrdersByParentId reads back.
 * Orders of type 3 are left out of the filtered count and page but not out of the key lookups.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.domain.SettleQueryCondition;
import net.misara.common.model.SettleOrder;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface SettleOrderMapper {

    /**
     * Unlike update, create_date and modify_date come from the object rather than the database
     * clock, so the caller must fill them; whatever the object holds is stored. VALUE is MySQL's
     * accepted alternative to VALUES.
     */
    @Insert("INSERT INTO d_settle_order (settle_order_id,order_id,org_id,wallet_name,currency,amount,status,payee_name," +
            "payee_bank_country,payee_register_bank,payee_account_number,payee_account_name,payee_intermediary_bank," +
            "payee_branch_bank_address,payee_swift_code,payee_line_number,payer_code,settle_bank_id,linkman_address," +
            "reference,reason,staff,type,parent_id,create_date,modify_date) " +
            "VALUE (#{settleOrderId},#{orderId},#{orgId},#{walletName},#{currency},#{amount},#{status}," +
            "#{payeeName},#{payeeBankCountry},#{payeeRegisterBank},#{payeeAccountNumber},#{payeeAccountName}," +
            "#{payeeIntermediaryBank},#{payeeBranchBankAddress},#{payeeSwiftCode},#{payeeLineNumber},#{payerCode}," +
            "#{settleBankId},#{linkmanAddress},#{reference},#{reason},#{staff},#{type},#{parentId}," +
            "#{createDate},#{modifyDate})")
    int insert(SettleOrder settleOrder);

    /**
     * Counts the rows getOrdersByPage would list before paging. Both carry the same WHERE body, so
     * a filter change in one must be copied to the other. Each null condition field drops its
     * clause. bind wraps fuzzyString in % signs, so 'AB' becomes '%AB%' and matches a row whose
     * order id, settle order id, amount text, payer code or wallet name contains AB. startTime and
     * endTime bound modify_date inclusively. A non-null but empty status list renders IN (), which
     * MySQL rejects.
     */
    @Select("<script> " +
            "SELECT COUNT(*) FROM d_settle_order " +
            "<if test=\"fuzzyString != null\">" +
              "  <bind name=\"fuzzy_input\" value=\"'%' + fuzzyString + '%'\"/>" +
            "</if>" +
          "<where>" +
              "type!=3" +
            "<if test=\"status != null\">" +
              "  AND status IN " +
                "  <foreach item=\"item\" index=\"index\" collection=\"status\"" +
                "      open=\"(\" separator=\",\" close=\")\">" +
                "      #{item}" +
                "  </foreach>" +
            "</if>" +
            "<if test=\"currency!=null\"> AND currency=#{currency} </if>" +
            "<if test=\"type!=null\"> AND type=#{type} </if>" +
            "<if test=\"fuzzyString != null\">" +
             "    AND (" +
                "  order_id             LIKE #{fuzzy_input} OR" +
                "  settle_order_id      LIKE #{fuzzy_input} OR" +
                "  amount               LIKE #{fuzzy_input} OR" +
                "  payer_code           LIKE #{fuzzy_input} OR" +
                "  wallet_name          LIKE #{fuzzy_input} )" +
            "</if>" +
            "<if test=\" startTime != null\"> AND modify_date >= #{startTime} </if>" +
            "<if test=\" endTime != null\"> " +
             " AND <![CDATA[modify_date <= #{endTime}]]> " +
            "</if>" +
            "</where>" +
            "</script>")
    int countOrders (SettleQueryCondition condition);

    /**
     * queryPendingOrders only has to be non-null to switch to oldest-first by modify_date;
     * otherwise the newest come first. LIMIT is added only when pageSize is set, and then offset
     * must be set too: with offset 40 and pageSize 20, the third page of 20 is returned. Without
     * pageSize, every matching row is returned.
     */
    @Select("<script> " +
            "SELECT settle_order_id AS settleOrderId,order_id AS orderId,org_id AS orgId,wallet_name AS walletName,currency,amount,status,payee_name AS payeeName," +
            "payee_bank_country AS payeeBankCountry,payee_register_bank AS payeeRegisterBank," +
            "payee_account_number AS payeeAccountNumber,payee_account_name AS payeeAccountName,payee_intermediary_bank AS payeeIntermediaryBank," +
            "payee_branch_bank_address AS payeeBranchBankAddress,payee_swift_code AS payeeSwiftCode,payee_line_number AS payeeLineNumber," +
            "payer_code AS payerCode,settle_bank_id AS settleBankId,linkman_address AS linkmanAddress,reference,reason,staff,type," +
            "parent_id AS parentId,create_date AS createDate,modify_date AS modifyDate " +
            "FROM d_settle_order " +
            "<if test=\"fuzzyString != null\">" +
            "  <bind name=\"fuzzy_input\" value=\"'%' + fuzzyString + '%'\"/>" +
            "</if>" +
            "<where>" +
            "type!=3" +
            "<if test=\"status != null\">" +
            "  AND status IN " +
            "  <foreach item=\"item\" index=\"index\" collection=\"status\"" +
            "      open=\"(\" separator=\",\" close=\")\">" +
            "      #{item}" +
            "  </foreach>" +
            "</if>" +
            "<if test=\"currency!=null\"> AND currency=#{currency} </if>" +
            "<if test=\"type!=null\"> AND type=#{type} </if>" +
            "<if test=\"fuzzyString != null\">" +
            "    AND (" +
            "  order_id             LIKE #{fuzzy_input} OR" +
            "  settle_order_id      LIKE #{fuzzy_input} OR" +
            "  amount               LIKE #{fuzzy_input} OR" +
            "  payer_code           LIKE #{fuzzy_input} OR" +
            "  wallet_name          LIKE #{fuzzy_input} )" +
            "</if>" +
            "<if test=\" startTime != null\"> AND modify_date >= #{startTime} </if>" +
            "<if test=\" endTime != null\"> " +
                " AND <![CDATA[modify_date <= #{endTime}]]> " +
            "</if>" +
            "</where>" +
            "<if test=\"queryPendingOrders!=null\"> " +
                  "  ORDER BY modify_date ASC " +
            "</if>" +
            "<if test=\"queryPendingOrders==null\"> " +
            "  ORDER BY modify_date DESC " +
            "</if>" +
            "<if test=\"pageSize!=null\">LIMIT #{offset},#{pageSize}</if>" +
            "</script>")
    List<SettleOrder> getOrdersByPage (SettleQueryCondition condition);

    /**
     * A null ids list leaves the where tag empty, so no WHERE clause is emitted and every settle
     * order, of any type, is returned. An empty non-null list renders IN (), which MySQL rejects,
     * so callers pass null or at least one id.
     */
    @Select("<script> " +
            "SELECT settle_order_id AS settleOrderId,order_id AS orderId,org_id AS orgId,wallet_name AS walletName,currency,amount,status,payee_name AS payeeName," +
                "payee_bank_country AS payeeBankCountry,payee_register_bank AS payeeRegisterBank," +
                "payee_account_number AS payeeAccountNumber,payee_account_name AS payeeAccountName,payee_intermediary_bank AS payeeIntermediaryBank," +
                "payee_branch_bank_address AS payeeBranchBankAddress,payee_swift_code AS payeeSwiftCode,payee_line_number AS payeeLineNumber," +
                "payer_code AS payerCode,settle_bank_id AS settleBankId,linkman_address AS linkmanAddress,reference,reason,staff,type," +
                "parent_id AS parentId,create_date AS createDate,modify_date AS modifyDate FROM d_settle_order " +
            "<where> " +
                "  <if test=\"ids != null\">" +
                "    settle_order_id IN " +
                "    <foreach item=\"item\" index=\"index\" collection=\"ids\"" +
                "        open=\"(\" separator=\",\" close=\")\">" +
                "        #{item}" +
                "    </foreach>" +
                "  </if>" +
            "</where>" +
            "</script>")
    List<SettleOrder> getOrdersByIds (@Param("ids") List<String> ids);

    /**
     * Looks up one order by settle_order_id; a missing id gives null.
     */
    @Select("SELECT settle_order_id AS settleOrderId,order_id AS orderId,org_id AS orgId,wallet_name AS walletName,currency,amount,status,payee_name AS payeeName," +
            "payee_bank_country AS payeeBankCountry,payee_register_bank AS payeeRegisterBank," +
            "payee_account_number AS payeeAccountNumber,payee_account_name AS payeeAccountName,payee_intermediary_bank AS payeeIntermediaryBank," +
            "payee_branch_bank_address AS payeeBranchBankAddress,payee_swift_code AS payeeSwiftCode,payee_line_number AS payeeLineNumber," +
            "payer_code AS payerCode,settle_bank_id AS settleBankId,linkman_address AS linkmanAddress,reference,reason,staff,type," +
            "parent_id AS parentId,create_date AS createDate,modify_date AS modifyDate " +
            "FROM d_settle_order " +
            "WHERE settle_order_id=#{id}")
    SettleOrder getOrdersById (String id);

    /**
     * The txnId parameter is compared with order_id, so this lists the settle orders of one source
     * order that have the given type, type 3 included.
     */
    @Select("SELECT settle_order_id AS settleOrderId,order_id AS orderId,org_id AS orgId,wallet_name AS walletName,currency,amount,status,payee_name AS payeeName," +
            "payee_bank_country AS payeeBankCountry,payee_register_bank AS payeeRegisterBank," +
            "payee_account_number AS payeeAccountNumber,payee_account_name AS payeeAccountName,payee_intermediary_bank AS payeeIntermediaryBank," +
            "payee_branch_bank_address AS payeeBranchBankAddress,payee_swift_code AS payeeSwiftCode,payee_line_number AS payeeLineNumber," +
            "payer_code AS payerCode,settle_bank_id AS settleBankId,linkman_address AS linkmanAddress,reference,reason,staff,type," +
            "parent_id AS parentId,create_date AS createDate,modify_date AS modifyDate " +
            "FROM d_settle_order " +
            "WHERE order_id=#{txnId} AND type=#{type}")
    List<SettleOrder> getOrdersByOrderIdAndType (@Param("txnId") String txnId, @Param("type") Integer type);

    /**
     * Lists the orders that updateParentId has placed under the given parent id.
     */
    @Select("SELECT settle_order_id AS settleOrderId,order_id AS orderId,org_id AS orgId,wallet_name AS walletName,currency,amount,status,payee_name AS payeeName," +
            "payee_bank_country AS payeeBankCountry,payee_register_bank AS payeeRegisterBank," +
            "payee_account_number AS payeeAccountNumber,payee_account_name AS payeeAccountName,payee_intermediary_bank AS payeeIntermediaryBank," +
            "payee_branch_bank_address AS payeeBranchBankAddress,payee_swift_code AS payeeSwiftCode,payee_line_number AS payeeLineNumber," +
            "payer_code AS payerCode,settle_bank_id AS settleBankId,linkman_address AS linkmanAddress,reference,reason,staff,type," +
            "parent_id AS parentId,create_date AS createDate,modify_date AS modifyDate " +
            "FROM d_settle_order " +
            "WHERE parent_id=#{parentId}")
    List<SettleOrder> getOrdersByParentId (String parentId);

    /**
     * Each optional field puts its comma after the assignment and modify_date comes last, so the
     * SQL stays valid whether none or all of them are set. A null field keeps its column, and
     * modify_date takes the database's UTC time rather than the object's.
     */
    @Update("<script>" +
            "UPDATE d_settle_order " +
            "SET " +
            "<if test=\"status!=null\">status=#{status}, </if>" +
            "<if test=\"reason!=null\">reason=#{reason}, </if>" +
            "<if test=\"staff!=null\">staff=#{staff}, </if>" +
            "<if test=\"settleBankId!=null\">settle_bank_id=#{settleBankId}, </if>" +
            "modify_date=utc_timestamp() " +
            "WHERE settle_order_id=#{settleOrderId}" +
            "</script>")
    int update(SettleOrder txn);

    /**
     * Sets one parent_id on every listed settle order, so getOrdersByParentId returns them as its
     * children. A null parentId stores NULL, and modify_date is not touched. The ids list must be
     * non-empty, because an empty one renders IN () with no values.
     */
    @Update("<script> " +
            "UPDATE d_settle_order SET " +
            "parent_id=#{parentId} " +
            "WHERE " +
            "    settle_order_id IN " +
            "    <foreach item=\"item\" index=\"index\" collection=\"ids\"" +
            "        open=\"(\" separator=\",\" close=\")\">" +
            "        #{item}" +
            "    </foreach>" +
            "</script>")
    int updateParentId (@Param("parentId") String parentId, @Param("ids") List<String> ids);
}
