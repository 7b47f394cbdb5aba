/*
 * Reads and writes organisation records in d_organisation, on top of the statements inherited from
 * BaseMapper. It also handles onboarding drafts in d_onboard, snapshots in d_fullversion, the
 * users of an organisation and a total of its successful orders. countOrganisation and
 * selectOrganisationListByPage apply the same filter block, so a page list and its total count
 * agree; the list adds ordering and LIMIT. Changing one filter block without the other makes
 * pagination totals disagree with the pages.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.ComprehensiveQueryResult;
import net.misara.common.repository.BaseMapper;
import net.misara.merchant.common.domain.OrganisationQueryCondition;
import net.misara.merchant.model.OrgOnBoard;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.model.Organisation;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface OrganisationMapper extends BaseMapper<Organisation> {

    /**
     * The aggregates always return one row: the count of success orders whose type is outside the
     * excluded list, and their summed amount, with ifnull turning an empty sum into 0. Example:
     * success orders of 10 and 15 plus a success Refunds of 5 give longValue 2 and bigDecimalValue
     * 25. The aliases match the ComprehensiveQueryResult fields.
     */
    @Select("select count(1) as longValue, ifnull(sum(amount), 0) as bigDecimalValue from d_transaction_order " +
            "where organisation_id = #{organisationId} " +
            "  and status = 'success' and type not in ('Refunds', 'Withdrawals', 'TransactionFee', 'Rebate', 'Adjust', 'Allowance', 'Commission')"
    )
    ComprehensiveQueryResult getSuccessPaid(@Param("organisationId") Integer organisationId);

    /**
     * select * relies on name mapping. Returns null when no organisation has the email and throws
     * when several do.
     */
    @Select("select * from d_organisation where contact_email = #{email}")
    Organisation selectOrganisatioByEmail(String email);

    @Select("select * from d_organisation where contact_phone = #{phone}")
    Organisation selectOrganisatioByPhone(String phone);

    /**
     * Returns null when the id is unknown.
     */
    @Select("select * from d_organisation where id = #{id}")
    Organisation getOrganisationById(int id);

    @Select("select registered_company_name from d_organisation where id = #{id}")
    String getOrganisationNameById(int id);

   
    @Select("SELECT payment_gateway FROM d_organisation WHERE id = #{id}")
    String getPaymentTypeById(int id);

    /**
     * Removes only the organisation row; users, wallets and onboarding rows are left in place.
     */
    @Delete("DELETE FROM d_organisation WHERE id = #{id}")
    int deleteOrg(int id);

    /**
     * Inner join: users whose organisation row is missing are not listed. Only the selected
     * columns are filled, so password and secret fields stay null. login_count has no alias and
     * reaches OrgUser only through the session's name mapping.
     */
    @Select("select d_users.code, d_users.roles_id as roleId, d_users.name, d_users.email, " +
            "d_users.organisation_id as organisationId, " +
            "d_users.locked, " +
            "d_users.activate , " +
            "d_users.disabled , " +
            "d_users.login_count from d_users,d_organisation " +
            "where d_users.organisation_id = d_organisation.id and d_users.organisation_id = #{id}")
    List<OrgUser> getAllUserByOrganisationId(int id);

    /**
     * bind builds fuzzy_input by wrapping the text in %, so acme becomes %acme% and matches it
     * anywhere in the id, names or email. <where> drops the leading AND when merchantType is null.
     * dateType picks which column the startTime/endTime range applies to; any other dateType
     * ignores both times.
     */
    @Select("<script>" +
            "SELECT COUNT(*) FROM d_organisation " +
            "<if test=\"fuzzyString != null\"> " +
            "  <bind name=\"fuzzy_input\" " +
            "value=\"'%' + fuzzyString + '%'\"/>" +
            "</if>" +
            "<where>" +
            "    <if test=\"merchantType!=null\">" +
            "    merchant_type=#{merchantType} " +
            "      </if>" +
            "   <if test=\"status!=null\">" +
            "          AND verification_status=#{status}" +
            "   </if>" +
            "   <if test=\"riskLevel!=null\">" +
            "       AND risk_level_type=#{riskLevel}" +
            "</if>" +
            "   <if test=\"dateType=='onboarding'\">" +
            "       <if test=\"startTime!=null\">" +
            "   AND <![CDATA[created >= #{startTime}]]>" +
            " </if>" +
            "       <if test=\"endTime!=null\">" +
            "     AND <![CDATA[created <= #{endTime}]]>" +
            "   </if>" +
            "   </if>" +
            "   <if test=\"dateType=='verification'\">" +
            "       <if test=\"startTime!=null\">" +
            "   AND <![CDATA[verification_date >= #{startTime}]]>" +
            " </if>" +
            "       <if test=\"endTime!=null\">" +
            "     AND <![CDATA[verification_date <= #{endTime}]]>" +
            "   </if>" +
            "   </if>" +
            "   <if test=\"fuzzyString != null\"> " +
            "  AND  " +
            " (" +
            "      id                           LIKE #{fuzzy_input} or" +
            "      contact_name                 LIKE #{fuzzy_input} or " +
            "      trade_name                   LIKE #{fuzzy_input} or " +
            "      registered_company_name      LIKE #{fuzzy_input} or" +
            "      contact_email                LIKE #{fuzzy_input}" +
            "   )" +
            "   </if>" +
            "</where>" +
            "</script>")
    
    int countOrganisation(OrganisationQueryCondition condition);

    /**
     * Uses the same filters as countOrganisation and sorts newest first by the dateType column.
     * Any other dateType gives no ORDER BY, so page contents follow no set order. LIMIT offset,
     * pageSize skips offset rows: offset 40 and pageSize 20 return rows 41 to 60.
     */
    @Select("<script>" +
            "SELECT * FROM d_organisation " +
            "<if test=\" fuzzyString != null\"> " +
            "  <bind name=\"fuzzy_input\" value=\"'%' +  fuzzyString + '%'\"/>" +
            "</if>" +
            "<where>" +
            "    <if test=\"merchantType!=null\">" +
            "    merchant_type=#{merchantType} " +
            "      </if>" +
            "   <if test=\"status!=null\">" +
            "          AND verification_status=#{status}" +
            "   </if>" +
            "   <if test=\"riskLevel!=null\">" +
            "       AND risk_level_type=#{riskLevel}" +
            "</if>" +
            "   <if test=\" dateType=='onboarding'\">" +
            "       <if test=\"startTime!=null\">" +
            "   AND <![CDATA[created >= #{startTime}]]>" +
            " </if>" +
            "       <if test=\"endTime!=null\">" +
            "     AND <![CDATA[created <= #{endTime}]]>" +
            "   </if>" +
            "   </if>" +
            "   <if test=\" dateType=='verification'\">" +
            "       <if test=\"startTime!=null\">" +
            "   AND <![CDATA[verification_date >= #{startTime}]]>" +
            " </if>" +
            "       <if test=\"endTime!=null\">" +
            "     AND <![CDATA[verification_date <= #{endTime}]]>" +
            "   </if>" +
            "   </if>" +
            "   <if test=\" fuzzyString != null\"> " +
            " AND  " +
            " (" +
            "      id                           LIKE #{fuzzy_input} or" +
            "      contact_name                 LIKE #{fuzzy_input} or " +
            "      trade_name                   LIKE #{fuzzy_input} or " +
            "      registered_company_name      LIKE #{fuzzy_input} or" +
            "      contact_email                LIKE #{fuzzy_input}" +
            "   )" +
            "   </if>" +
            "</where>" +
            "<if test=\"dateType=='onboarding'\">" +
            "   ORDER BY created desc" +
            "</if>" +
            "<if test=\"dateType=='verification'\">" +
            " ORDER BY verification_date desc" +
            "</if>" +
            " LIMIT #{offset}, #{pageSize} " +
            "</script>")
    List<Organisation> selectOrganisationListByPage(OrganisationQueryCondition condition);

    /**
     * The return is a primitive int, so an unknown id or a NULL primary_currency_id makes MyBatis
     * throw instead of returning 0.
     */
    @Select("select primary_currency_id from d_organisation where id = #{id}")
    int selectPrimaryCurrency(int id);

    @Insert("insert into d_onboard(org_id, step, business_name, brand_name, " +
            "store, contact, store_pics," +
            "draft, business_industry, expected_transaction, expected_customer_number, employee_number, " +
            "address_pics, certificate_pics, directors, shareholders) " +
            "values(#{orgID}, #{step}, #{businessName}, #{brandName}, #{store}, " +
            "#{contact}, #{storePics}, #{draft}, #{businessIndustry}, #{expectedTransaction}, " +
            "#{expectedCustomerNumber}, #{employeeNumber}, #{addressPics}, #{certificatePics}, #{directors}, #{shareholders})")
    int insertOnBoardData(OrgOnBoard onBoard);

    /**
     * Overwrites every onboarding field for the organisation, so the object must carry the full
     * draft. Returns 0 until insertOnBoardData has created the row.
     */
    @Update("UPDATE d_onboard SET " +
            "step=#{step}," +
            "business_name=#{businessName}," +
            "brand_name=#{brandName}," +
            "store=#{store}," +
            "contact=#{contact}," +
            "store_pics=#{storePics}," +
            "draft=#{draft}," +
            "business_industry=#{businessIndustry}," +
            "expected_transaction=#{expectedTransaction}," +
            "expected_customer_number=#{expectedCustomerNumber}," +
            "employee_number=#{employeeNumber}," +
            "address_pics=#{addressPics}," +
            "certificate_pics=#{certificatePics}," +
            "directors=#{directors}," +
            "shareholders=#{shareholders} WHERE org_id = #{orgID}")
    int updateOnBoardData(OrgOnBoard onBoard);


    @Select("select * from d_onboard where org_id = #{orgId}")
    OrgOnBoard getOnBoardData(int orgId);

    /**
     * id and create_date come from the caller, and the date string is passed to the database as
     * given.
     */
    @Insert("insert into d_fullversion(id, info, create_date, org_id) values(#{id}, #{info}, #{date}, #{orgId})")
    int insertFullversionData(@Param("id") String id, @Param("info") String info,
                              @Param("date") String date, @Param("orgId") Integer orgId);

    /**
     * The argument order is orgId, then realName.
     */
    @Update("UPDATE d_organisation SET is_real_name=#{realName} WHERE id = #{orgId}")
    int updateRealNameStatus(@Param("orgId") int orgId, @Param("realName") int realName);
}
