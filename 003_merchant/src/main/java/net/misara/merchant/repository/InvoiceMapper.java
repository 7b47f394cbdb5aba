/*
 * Reads and writes d_invoice rows through MyBatis annotations, with order_id as the row key. The
 * selects alias snake_case columns to camelCase names so MyBatis can fill Invoice properties by
 * name. Inserts and updates bind Invoice properties with #{name}. Each update method overwrites
 * its own fixed set of columns, so a caller must pick the one that covers the fields it changed.
 * countByCondition and findByCondition build the same dynamic filter, so a page of results and its
 * total agree for a given InvoiceQueryCondition.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.domain.InvoiceQueryCondition;
import net.misara.common.model.Invoice;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

/**
 * Mybatis mapper for invoice
 *
 */
@Repository(value = "invoiceMapper")
@Mapper
public interface InvoiceMapper {

    /**
     * Inserts every listed column in one statement, so any Invoice property left null is stored as
     * NULL. It returns the affected row count, which is 1 when the insert succeeds. VALUE is
     * MySQL's accepted synonym for VALUES.
     */
    @Insert("INSERT INTO d_invoice("
            + "order_id, org_id, wallet_code, wallet_name,"
            + " currency, amount, user_name, user_id,"
            + " status, customer_name, return_url, notify_url,"
            + " open_count, max_count, token, period_time, customer_id,"
            + " cancel_status, invoice_type, contact_email, contact_phone,"
            + " description, reference, attachments_json, create_date, modify_date, app) VALUE("
            + "#{orderId}, #{orgId}, #{walletCode}, #{walletName},"
            + " #{currency}, #{amount}, #{userName}, #{userId},"
            + " #{status}, #{customerName}, #{returnUrl}, #{notifyUrl},"
            + " #{openCount}, #{maxCount}, #{token}, #{periodTime}, #{customerId},"
            + " #{cancelStatus}, #{invoiceType}, #{contactEmail}, #{contactPhone},"
            + " #{description}, #{reference}, #{attachmentsJson}, #{createDate}, #{modifyDate}, #{app})")
    int save(Invoice invoice);

    /**
     * Deletes by order_id and returns the number of rows removed, which is 0 when no invoice has
     * that id.
     */
    @Delete("DELETE FROM d_invoice WHERE order_id=#{id}")
    int delete(String id);

    /**
     * Returns null when no row matches. Because the return type is a single Invoice, MyBatis would
     * throw if order_id ever matched more than one row.
     */
    @Select(
            "SELECT order_id AS orderId,"
            + " org_id AS orgId,"
            + " wallet_code AS walletCode,"
            + " wallet_name AS walletName,"
            + " currency,"
            + " amount,"
            + " user_name AS userName,"
            + " user_id AS userId,"
            + " status,"
            + " customer_name AS customerName,"
            + " contact_email AS contactEmail,"
            + " contact_phone AS contactPhone,"
            + " description,"
            + " reference,"
            + " attachments_json AS attachmentsJson,"
            + " create_date AS createDate,"
            + " modify_date AS modifyDate,"
            + " return_url AS returnUrl,"
            + " notify_url AS notifyUrl,"
            + " open_count AS openCount,"
            + " max_count AS maxCount,"
            + " token AS token,"
            + " period_time AS periodTime,"
            + " customer_id AS customerId,"
            + " cancel_status AS cancelStatus,"
            + " invoice_type AS invoiceType,"
            + " app"
            + " FROM d_invoice WHERE order_id=#{id}")
    Invoice findOne(String id);

    @Select(
            "SELECT order_id AS orderId,"
            + " org_id AS orgId,"
            + " wallet_code AS walletCode,"
            + " wallet_name AS walletName,"
            + " currency,"
            + " amount,"
            + " user_name AS userName,"
            + " user_id AS userId,"
            + " status,"
            + " customer_name AS customerName,"
            + " contact_email AS contactEmail,"
            + " contact_phone AS contactPhone,"
            + " description,"
            + " reference,"
            + " attachments_json AS attachmentsJson,"
            + " create_date AS createDate,"
            + " modify_date AS modifyDate,"
            + " return_url AS returnUrl,"
            + " notify_url AS notifyUrl,"
            + " open_count AS openCount,"
            + " max_count AS maxCount,"
            + " token AS token,"
            + " period_time AS periodTime,"
            + " customer_id AS customerId,"
            + " cancel_status AS cancelStatus,"
            + " invoice_type AS invoiceType,"
            + " app"
            + " FROM d_invoice WHERE customer_id=#{customer_id} and user_id=#{user_id} "
            + " order by modify_date desc limit 1")
    Invoice findOneEx(@Param("customer_id") String customer_id, @Param("user_id") String user_id);

    /**
     * Same newest-by-modify_date lookup as findOneEx, but it pairs the customer with an integer
     * org_id instead of a user id.
     */
    @Select(
            "SELECT order_id AS orderId,"
            + " org_id AS orgId,"
            + " wallet_code AS walletCode,"
            + " wallet_name AS walletName,"
            + " currency,"
            + " amount,"
            + " user_name AS userName,"
            + " user_id AS userId,"
            + " status,"
            + " customer_name AS customerName,"
            + " contact_email AS contactEmail,"
            + " contact_phone AS contactPhone,"
            + " description,"
            + " reference,"
            + " attachments_json AS attachmentsJson,"
            + " create_date AS createDate,"
            + " modify_date AS modifyDate,"
            + " return_url AS returnUrl,"
            + " notify_url AS notifyUrl,"
            + " open_count AS openCount,"
            + " max_count AS maxCount,"
            + " token AS token,"
            + " period_time AS periodTime,"
            + " customer_id AS customerId,"
            + " cancel_status AS cancelStatus,"
            + " invoice_type AS invoiceType,"
            + " app"
            + " FROM d_invoice WHERE customer_id=#{customer_id} and org_id=#{org_id} "
            + " order by modify_date desc limit 1")
    Invoice findOneByOrgIDAndCusID(@Param("customer_id") String customer_id, @Param("org_id") int org_id);
    
    /**
     * The dynamic SQL writes status only when it is non-null, while modify_date is always written.
     * The comma sits inside the if, so the SET list stays valid either way. For example, with
     * status null the statement is "SET modify_date=? WHERE order_id=?". With status set it
     * becomes "SET status=?, modify_date=? ...".
     */
    @Update("<script>UPDATE d_invoice SET "
            + " <if test=\"status!=null\">status=#{status}, </if>"
            + " modify_date=#{modifyDate} WHERE order_id=#{orderId}</script>")
    int update(Invoice invoice);

    /**
     * Overwrites token, open_count, invoice_type, cancel_status and reference without null checks,
     * so a null property clears its column. modify_date is left untouched.
     */
    @Update("UPDATE d_invoice SET "
            + " token=#{token}, open_count=#{openCount}, invoice_type=#{invoiceType}, cancel_status=#{cancelStatus}, reference=#{reference}"
            + " WHERE order_id=#{orderId}")
    int updateEx(Invoice invoice);

    /**
     * Writes a larger fixed column set than updateEx, adding amount, description, period_time,
     * max_count, app and customer_id. It also has no null checks, so the Invoice should be fully
     * loaded before it is passed in.
     */
    @Update("UPDATE d_invoice SET "
            + " token=#{token}, open_count=#{openCount}, invoice_type=#{invoiceType}, "
            + " amount=#{amount}, description=#{description}, cancel_status=#{cancelStatus}, "
            + " period_time=#{periodTime}, max_count=#{maxCount}, "
            + " app=#{app}, customer_id=#{customerId}, reference=#{reference} "
            + " WHERE order_id=#{orderId}")
    int updateInvoiceEx(Invoice invoice);

    /**
     * Changes only contact_email for the given order_id. The script wrapper holds no dynamic tags,
     * so the statement is fixed.
     */
    @Update("<script>UPDATE d_invoice SET "
            + " contact_email=#{contactEmail}"
            + " WHERE order_id=#{orderId}</script>")
    int updateEmail(Invoice invoice);

    /**
     * Emits a filter clause only for each non-null condition field, and the <where> tag drops the
     * leading AND when the fuzzy clause is absent. The bind wraps fuzzyString in % for a contains
     * match over order id, amount, customer name and wallet name. Wallet ids and statuses each
     * become an OR group. startTime and endTime are inclusive bounds on modify_date, and CDATA
     * stops the XML parser from reading the <. When queryAsAdmin is set, d_useraccount is joined
     * and only wallets whose account_code belongs to user_code = userId are kept. Example:
     * fuzzyString "12" and orgId 5 give WHERE (a.order_id LIKE '%12%' OR ...) AND a.org_id=5.
     */
    @Select("<script>"
            + "SELECT COUNT(*)"
            + " FROM d_invoice a"
            + "<if test=\"queryAsAdmin!=null\">, d_useraccount b</if>"
            + " <if test=\"fuzzyString != null\">"
            + " <bind name=\"fuzzy\" value=\"'%' + fuzzyString + '%'\"/></if>"
            + "<where>"
            + "<if test=\"fuzzyString!=null\">"
            + " (a.order_id LIKE #{fuzzy} OR a.amount LIKE #{fuzzy}"
            + "  OR a.customer_name LIKE #{fuzzy} OR a.wallet_name LIKE #{fuzzy})"
            + "</if>"
            + "<if test=\"walletIdList != null\">"
            + " AND ("
            + "  <foreach item=\"item\" index=\"index\" collection=\"walletIdList\" open=\"\" separator=\"OR\" close=\"\">"
            + "     a.wallet_code = #{item}"
            + " </foreach>"
            + " ) "
            + "</if>"
            + "<if test=\"statuses != null\">"
            + " AND ("
            + "  <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"\" separator=\"OR\" close=\"\">"
            + "     a.status = #{item}"
            + " </foreach>"
            + " ) "
            + "</if>"
            + "<if test=\"orgId!=null\">       "
            + "   AND a.org_id=#{orgId}      "
            + "             </if>"
            + "<if test=\"startTime!=null\">"
            + "   AND a.modify_date>=#{startTime} "
            + "          </if>"
            + "<if test=\"endTime!=null\">"
            + "   AND <![CDATA[a.modify_date<=#{endTime}]]>"
            + "</if>"
            + "<if test=\"queryAsAdmin!=null\">"
            + " AND b.user_code=#{userId} AND a.wallet_code=b.account_code "
            + "   </if> "
            + "</where>"
            + "</script>")
    int countByCondition(InvoiceQueryCondition invoiceQueryCondition);

    /**
     * Uses the same filter as countByCondition, so the two must change together or page totals
     * will disagree. Rows come newest-modified first. MySQL's LIMIT offset, count means offset 20
     * with pageSize 10 returns rows 21 to 30. Only the listed columns are read, so properties such
     * as token, returnUrl and customerId stay null on the results.
     */
    @Select("<script>SELECT a.order_id AS orderId,"
            + " a.org_id AS orgId,"
            + " a.wallet_code AS walletCode,"
            + " a.wallet_name AS walletName,"
            + " a.currency,"
            + " a.amount,"
            + " a.user_name AS userName,"
            + " a.user_id AS userId,"
            + " a.status,"
            + " a.customer_name AS customerName,"
            + " a.contact_email AS contactEmail,"
            + " a.contact_phone AS contactPhone,"
            + " a.description,"
            + " a.reference,"
            + " a.attachments_json AS attachmentsJson,"
            + " a.create_date AS createDate,"
            + " a.modify_date AS modifyDate,"
            + " a.app"
            + " FROM d_invoice a"
            + "<if test=\"queryAsAdmin!=null\">, d_useraccount b</if> <if test=\"fuzzyString != null\">"
            + " <bind name=\"fuzzy\" value=\"'%' + fuzzyString + '%'\"/></if>"
            + "<where>"
            + "<if test=\"fuzzyString!=null\">"
            + " (a.order_id LIKE #{fuzzy} OR a.amount LIKE #{fuzzy}"
            + "  OR a.customer_name LIKE #{fuzzy} OR a.wallet_name LIKE #{fuzzy})"
            + "</if>"
            + "<if test=\"walletIdList != null\">"
            + " AND ("
            + "  <foreach item=\"item\" index=\"index\" collection=\"walletIdList\" open=\"\" separator=\"OR\" close=\"\">"
            + "     a.wallet_code = #{item}"
            + " </foreach>"
            + " ) "
            + "</if>"
            + "<if test=\"statuses != null\">"
            + " AND ("
            + "  <foreach item=\"item\" index=\"index\" collection=\"statusList\" open=\"\" separator=\"OR\" close=\"\">"
            + "     a.status = #{item}"
            + " </foreach>"
            + " ) "
            + "</if>"
            + "<if test=\"orgId!=null\">       "
            + "   AND a.org_id=#{orgId} "
            + "             </if>"
            + "<if test=\"startTime!=null\">"
            + "   AND a.modify_date>=#{startTime} "
            + "          </if>"
            + "<if test=\"endTime!=null\">"
            + "   AND <![CDATA[a.modify_date<=#{endTime}]]>"
            + "</if>"
            + "<if test=\"queryAsAdmin!=null\">"
            + " AND b.user_code=#{userId} AND a.wallet_code=b.account_code "
            + "   </if> "
            + "</where>"
            + " ORDER BY a.modify_date DESC LIMIT #{offset}, #{pageSize}</script>")
    List<Invoice> findByCondition(InvoiceQueryCondition invoiceQueryCondition);


}
