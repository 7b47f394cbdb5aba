/*
 * Keeps the receivers each user saves for remittances in d_remittance_receiver, with an enabled
 * flag that turns removal into a soft delete. Every read except findAllByUserId filters on
 * enabled=1, and update only touches enabled rows. Once delete clears the flag, the receiver drops
 * out of normal lookups but stays in the table. last_time is stamped on save and update, which
 * orders the most-recent-first listing.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.RemittanceReceiverDO;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface RemittanceReceiverMapper {

    /**
     * useGeneratedKeys copies the key the database assigns back into the receiver's id property,
     * so the same object can go straight to update or findById.
     */
    @Insert("INSERT INTO d_remittance_receiver(user_id, name, account_name, account_number, " +
            "bank_id, bank_code, bank_name, province, city, town, branch_name, last_time) " +
            "VALUES(#{userId}, #{name}, #{accountName}, #{accountNumber}, #{bankId}, " +
            "#{bankCode}, #{bankName}, #{province}, #{city}, #{town}, #{branchName}, UTC_TIMESTAMP())")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int save(RemittanceReceiverDO receiver);

    /**
     * city and town are written on every call, so passing null for them stores null, while the
     * other fields change only when non-null. A disabled or unknown id matches no row and the
     * method returns 0.
     */
    @Update("<script>UPDATE d_remittance_receiver SET last_time=UTC_TIMESTAMP(), city=#{city}, town=#{town} " +
            "<if test=\"name!=null\">, name=#{name}</if>" +
            "<if test=\"accountName!=null\">, account_name=#{accountName}</if>" +
            "<if test=\"accountNumber!=null\">, account_number=#{accountNumber}</if>" +
            "<if test=\"bankId!=null\">, bank_id=#{bankId}</if>" +
            "<if test=\"bankCode!=null\">, bank_code=#{bankCode}</if>" +
            "<if test=\"bankName!=null\">, bank_name=#{bankName}</if>" +
            "<if test=\"province!=null\">, province=#{province}</if>" +
            "<if test=\"branchName!=null\">, branch_name=#{branchName}</if>" +
            "<if test=\"lastTime!=null\">, last_time=#{lastTime}</if>" +
            "WHERE id=#{id} AND enabled=1</script>")
    int update(RemittanceReceiverDO receiver);

    /**
     * Receivers saved or updated most recently come first, because both operations stamp
     * last_time.
     */
    @Select("SELECT id, user_id AS userId, name, account_name AS accountName, account_number AS accountNumber," +
            "bank_id AS bankId, bank_code AS bankCode, bank_name AS bankName, " +
            "province, city, town, branch_name, enabled, last_time AS lastTime " +
            "FROM d_remittance_receiver WHERE user_id=#{userId} AND enabled=1 ORDER BY last_time DESC")
    List<RemittanceReceiverDO> findByUserIdOrderByLastTimeDesc(String userId);

    @Select("SELECT id, user_id AS userId, name, account_name AS accountName, account_number AS accountNumber," +
            "bank_id AS bankId, bank_code AS bankCode, bank_name AS bankName, " +
            "province, city, town, branch_name, enabled, last_time AS lastTime " +
            "FROM d_remittance_receiver WHERE user_id=#{userId} AND enabled=1")
    List<RemittanceReceiverDO> findEnabledByUserId(String userId);

    @Select("SELECT id, user_id AS userId, name, account_name AS accountName, account_number AS accountNumber," +
            "bank_id AS bankId, bank_code AS bankCode, bank_name AS bankName, " +
            "province, city, town, branch_name, enabled, last_time AS lastTime " +
            "FROM d_remittance_receiver WHERE user_id=#{userId}")
    List<RemittanceReceiverDO> findAllByUserId(String userId);

    /**
     * Returns null for a disabled receiver as well as for a missing one.
     */
    @Select("SELECT id, user_id AS userId, name, account_name AS accountName, account_number AS accountNumber," +
            "bank_id AS bankId, bank_code AS bankCode, bank_name AS bankName, " +
            "province, city, town, branch_name, enabled, last_time AS lastTime " +
            "FROM d_remittance_receiver WHERE id=#{id} AND enabled=1")
    RemittanceReceiverDO findById(Integer id);

    /**
     * Soft delete: only clears enabled, does not check it first, and leaves the row visible to
     * findAllByUserId.
     */
    @Update("UPDATE d_remittance_receiver SET enabled=0 WHERE id=#{id}")
    int delete(Integer id);
}
