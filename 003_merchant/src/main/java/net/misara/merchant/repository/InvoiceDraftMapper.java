/*
 * Stores invoice drafts in d_invoice_draft and serves paged searches over them. save inserts a
 * draft whose id and dates come from the caller, update patches it by id, and findOne and delete
 * use the same id. countByCondition and findByCondition build the same WHERE clause from an
 * InvoiceQueryCondition. The count therefore gives the total behind the pages findByCondition
 * returns, so any change to one filter has to be made in both.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.domain.InvoiceQueryCondition;
import net.misara.common.model.InvoiceDraft;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface InvoiceDraftMapper {

    /**
     * Every column is written exactly as given, id and timestamps included; no key is generated or
     * read back.
     */
    @Insert("INSERT INTO d_invoice_draft(id, org_id, wallet_code, wallet_name, currency, amount, user_name, user_id, "
            + "customer_name, contact_email, contact_phone, description, reference, attachments_json, create_date, "
            + "modify_date) VALUE(#{id}, #{orgId}, #{walletCode}, #{walletName}, #{currency}, #{amount}, #{userName}, "
            + "#{userId}, #{customerName}, #{contactEmail}, #{contactPhone}, #{description}, #{reference}, "
            + "#{attachmentsJson}, #{createDate}, #{modifyDate})")
    int save(InvoiceDraft invoiceDraft);

    /**
     * Returns 0 when no draft has the id.
     */
    @Delete("DELETE FROM d_invoice_draft WHERE id=#{id}")
    int delete(String id);

    /**
     * Null fields keep their stored values. modify_date is always written last, after each
     * optional part's trailing comma, so a call carrying only modifyDate still forms valid SQL.
     */
    @Update("<script>UPDATE d_invoice_draft SET "
            + "<if test=\"walletCode!=null\">wallet_code=#{walletCode}, </if>"
            + "<if test=\"walletName!=null\">wallet_name=#{walletName}, </if>"
            + "<if test=\"currency!=null\">currency=#{currency}, </if>"
            + "<if test=\"amount!=null\">amount=#{amount}, </if>"
            + "<if test=\"customerName!=null\">customer_name=#{customerName}, </if>"
            + "<if test=\"contactEmail!=null\">contact_email=#{contactEmail}, </if>"
            + "<if test=\"contactPhone!=null\">contact_phone=#{contactPhone}, </if>"
            + "<if test=\"description!=null\">description=#{description}, </if>"
            + "<if test=\"reference!=null\">reference=#{reference}, </if>"
            + "<if test=\"attachmentsJson!=null\">attachments_json=#{attachmentsJson}, </if>"
            + "modify_date=#{modifyDate} WHERE id=#{id}</script>")
    int update(InvoiceDraft invoiceDraft);

    /**
     * Aliases map snake_case columns to InvoiceDraft properties; an unknown id returns null.
     */
    @Select("SELECT id, org_id AS orgId, wallet_code AS walletCode, wallet_name AS walletName, currency, "
            + "amount, user_name AS userName, user_id AS userId, customer_name AS customerName, "
            + "contact_email AS contactEmail, contact_phone AS contactPhone, description, reference, "
            + "attachments_json AS attachmentsJson, create_date AS createDate, modify_date AS modifyDate "
            + "FROM d_invoice_draft WHERE id=#{id}")
    InvoiceDraft findOne(String id);

    /**
     * A non-null queryAsAdmin joins d_useraccount and keeps only drafts whose wallet_code is an
     * account_code of userId; only its presence matters, not its value. The bind wraps fuzzyString
     * in wildcards, so abc becomes %abc% and is matched against id, amount, customer name and
     * wallet name. The where element drops the first filter's leading AND and leaves out WHERE
     * entirely when no filter applies.
     */
    @Select("<script>SELECT COUNT(*) FROM d_invoice_draft a<if test=\"queryAsAdmin!=null\">, d_useraccount b</if> "
            + "<if test=\"fuzzyString != null\">"
            + "   <bind name=\"fuzzy\" value=\"'%' + fuzzyString + '%'\"/>"
            + "</if>"
            + "<where>"
            + "<if test=\"fuzzyString!=null\">"
            + "   (a.id LIKE #{fuzzy} "
            + "OR a.amount LIKE #{fuzzy} "
            + "   OR a.customer_name LIKE #{fuzzy} "
            + "OR a.wallet_name LIKE #{fuzzy}) "
            + "</if>"
            + "<if test=\"walletIdList != null\">"
            + "   AND (" + "    <foreach "
            + "item=\"item\" index=\"index\" collection=\"walletIdList\" open=\"\" separator=\"OR\" close=\"\">"
            + "       a.wallet_code = #{item}" + "   </foreach>"
            + "   ) "
            + "</if>"
            + "<if test=\"orgId!=null\">"
            + "          AND a.org_id=#{orgId}"
            + "                          </if>"
            + "<if test=\"startTime!=null\">"
            + "      AND a.modify_date>=#{startTime}"
            + "             </if>"
            + "<if test=\"endTime!=null\">"
            + "        AND <![CDATA[a.modify_date<=#{endTime}]]>"
            + "   </if>"
            + "<if test=\"queryAsAdmin!=null\">"
            + "   AND b.user_code=#{userId} AND a.wallet_code=b.account_code"
            + "    </if> "
            + "</where>"
            + "</script>")
    int countByCondition(InvoiceQueryCondition condition);

    /**
     * Applies the same filters as countByCondition, newest modify_date first. The LIMIT takes the
     * offset before the row count, so offset 20 with pageSize 10 returns the 21st to 30th drafts.
     * startTime and endTime bound modify_date inclusively, and the upper bound sits in CDATA
     * because a bare < would break the XML script.
     */
    @Select("<script>SELECT a.id AS id, a.org_id AS orgId, a.wallet_code AS walletCode, "
            + "a.wallet_name AS walletName, a.currency, a.amount, a.user_name AS userName, a.user_id AS userId, "
            + "a.customer_name AS customerName, a.contact_email AS contactEmail, a.contact_phone AS contactPhone, "
            + "a.description, a.reference, a.attachments_json AS attachmentsJson, a.create_date AS createDate, "
            + "a.modify_date AS modifyDate FROM d_invoice_draft a<if test=\"queryAsAdmin!=null\">, d_useraccount b</if> "
            + "<if test=\"fuzzyString != null\">"
            + "   <bind name=\"fuzzy\" value=\"'%' + fuzzyString + '%'\"/>"
            + "</if>"
            + "<where>"
            + "<if test=\"fuzzyString!=null\">"
            + "   (a.id LIKE #{fuzzy} "
            + "OR a.amount LIKE #{fuzzy} "
            + "   OR a.customer_name LIKE #{fuzzy} "
            + "OR a.wallet_name LIKE #{fuzzy}) "
            + "</if>"
            + "<if test=\"walletIdList != null\">"
            + "   AND (" + "    <foreach "
            + "item=\"item\" index=\"index\" collection=\"walletIdList\" open=\"\" separator=\"OR\" close=\"\">"
            + "       a.wallet_code = #{item}" + "   </foreach>"
            + "   ) "
            + "</if>"
            + "<if test=\"orgId!=null\">"
            + "          AND a.org_id=#{orgId}"
            + "                          </if>"
            + "<if test=\"startTime!=null\">"
            + "      AND a.modify_date>=#{startTime}"
            + "             </if>"
            + "<if test=\"endTime!=null\">"
            + "        AND <![CDATA[a.modify_date<=#{endTime}]]>"
            + "   </if>"
            + "<if test=\"queryAsAdmin!=null\">"
            + "   AND b.user_code=#{userId} AND a.wallet_code=b.account_code"
            + "    </if> "
            + "</where>"
            + " ORDER BY a.modify_date DESC LIMIT #{offset}, #{pageSize}</script>")
    List<InvoiceDraft> findByCondition(InvoiceQueryCondition condition);
}
