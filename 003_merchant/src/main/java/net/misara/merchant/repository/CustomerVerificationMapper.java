/*
 * Keeps one identity-verification record per user in d_customer_verifications and builds it up in
 * stages. addEmptyCustomerVerification creates the row with only the user id and the per-document
 * statuses. Each update method then fills one section, matched by row id rather than user id:
 * basic info, passport, driver licence, Chinese ID card or proof of address. Reads and deletes go
 * by user_id, so a caller reads the row first to learn the id the updates need.
 */
package net.misara.merchant.repository;

import net.misara.common.model.CustomerVerification;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface CustomerVerificationMapper {
    /**
     * Returns null when the user has no row, and MyBatis raises an error if more than one row
     * shares the user_id.
     */
    @Select("select * from d_customer_verifications where user_id = #{userId}")
    CustomerVerification getCustomerVerificationByUserId(String userId);

    /**
     * Only user_id and the five status columns are written; every other column keeps its table
     * default until an update fills it.
     */
    @Insert("insert into d_customer_verifications(user_id, basic_info_status, passport_status, driver_licence_status"
            + ", cn_id_card_status, proof_of_address_status) "
            + "values(#{userId}, #{basicInfoStatus}, #{passportStatus}, #{driverLicenceStatus}, #{cnIdCardStatus}"
            + ", #{proofOfAddressStatus})")
    @Options(useGeneratedKeys = true)
    int addEmptyCustomerVerification(CustomerVerification customerVerification);

    /**
     * Each section update writes every listed column, nulls included, so the caller passes the
     * whole section; 0 comes back when no row has the id.
     */
    @Update("update d_customer_verifications set first_name = #{firstName}, last_name = #{lastName}, "
            + "gender = #{gender}, date_of_birth = #{dateOfBirth}, basic_info_status = #{basicInfoStatus}"
            + " where id = #{id}")
    int updateBasicInfo(CustomerVerification customerVerification);

    /**
     * The passport, driver licence and Chinese ID updates each overwrite primary_type, so
     * whichever of them runs last decides its value.
     */
    @Update("update d_customer_verifications set primary_type = #{primaryType}, passport_country = "
            + "#{passportCountry}, passport_first_name = "
            + "#{passportFirstName}, passport_last_name = #{passportLastName}, passport_date_of_birth = "
            + "#{passportDateOfBirth}, passport_number = #{passportNumber}, passport_status = #{passportStatus}"
            + " where id = #{id}")
    int updatePassport(CustomerVerification customerVerification);

    @Update("update d_customer_verifications set primary_type = #{primaryType}, "
            + "driver_licence_first_name = #{driverLicenceFirstName}, driver_licence_last_name = "
            + "#{driverLicenceLastName}, driver_licence_date_of_birth "
            + "= #{driverLicenceDateOfBirth}, driver_licence_number = #{driverLicenceNumber}, "
            + "driver_licence_version = #{driverLicenceVersion}, "
            + "driver_licence_status = #{driverLicenceStatus}, driver_licence_country = #{driverLicenceCountry}"
            + " where id = #{id}")
    int updateDriverLicence(CustomerVerification customerVerification);

    @Update("update d_customer_verifications set primary_type = #{primaryType}, "
            + "cn_id_card_number = #{cnIdCardNumber}, cn_id_card_name = "
            + "#{cnIdCardName}, cn_id_card_date_of_birth = #{cnIdCardDateOfBirth}, cn_id_card_status = #{cnIdCardStatus}"
            + " where id = #{id}")
    int updateCnId(CustomerVerification customerVerification);

    @Update("update d_customer_verifications set address = #{address}, address_2 = #{address2}, "
            + "suburb = #{suburb}, city = #{city}, state = #{state}, country = #{country}, "
            + "postal_code = #{postalCode}, proof_of_address_url = #{proofOfAddressUrl}, "
            + "proof_of_address_status = #{proofOfAddressStatus}"
            + " where id = #{id}")
    int updateCustomerVerificationPoA(CustomerVerification customerVerification);

    /**
     * Only non-null statuses are set, and basic_info_status cannot be changed here. modify_date is
     * always last, which keeps SET non-empty and follows each optional part's trailing comma. For
     * example, with only passportStatus the SQL reads: set passport_status=?,
     * modify_date=UTC_TIMESTAMP() where id=?.
     */
    @Update("<script>update d_customer_verifications set <if test=\"passportStatus!=null\"> passport_status=#{passportStatus}, </if>"
            + "<if test=\"driverLicenceStatus!=null\"> driver_licence_status=#{driverLicenceStatus}, </if>"
            + "<if test=\"proofOfAddressStatus!=null\"> proof_of_address_status=#{proofOfAddressStatus}, </if>"
            + "<if test=\"cnIdCardStatus!=null\"> cn_id_card_status=#{cnIdCardStatus}, </if>modify_date=UTC_TIMESTAMP()"
            + " where id=#{id}"
            + "</script>")
    int updateStatus(CustomerVerification customerVerification);

    /**
     * Deletes every row for the user and returns how many were removed.
     */
    @Delete("delete from d_customer_verifications where user_id = #{userId}")
    int removeCustomerVerification(String userId);
}
