/*
 * Offers two locking styles over several tables. The selectForUpdate methods take a row lock with
 * SELECT ... FOR UPDATE that holds until the surrounding transaction ends, so they only lock when
 * called inside one. The updateVersion methods are optimistic checks: they bump version only while
 * the caller's version still matches the row. A result of 1 means the caller held the latest
 * version. A result of 0 means another writer changed the row first, or the id does not exist.
 */
package net.misara.merchant.repository;

import net.misara.common.model.Admin;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.model.LockableEntityBase;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.Task;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface LockMapper {

    @Select(
            "select * from d_organisation where id=#{id} for update")
    Organisation selectForUpdateOrg(Integer id);

    @Select(
            "select * from d_transaction_order where id=#{id} for update")
    TransactionOrder selectForUpdatePayment(Integer id);

    @Select(
            "select * from d_admin where id=#{id} for update")
    Admin selectForUpdateAdmin(Integer id);

    @Select(
            "select * from d_task where id=#{id} for update")
    Task selectForUpdateTask(Integer id);

    /**
     * Example: for an entity with id 7 and version 3, a row still at version 3 moves to 4 and the
     * call returns 1. If another update already moved it to 4, nothing changes and the call
     * returns 0.
     */
    @Update(
            "update d_organisation set version = version+1 where id = #{id} and version=#{version}")
    int updateVersionOrg(LockableEntityBase LockableEntityBase);

    @Update(
            "update d_users set version = version+1 where id = #{id} and version=#{version}")
    int updateVersionUser(LockableEntityBase LockableEntityBase);

    @Update(
            "update d_transaction_order set version = version+1 where id = #{id} and version=#{version}")
    int updateVersionPayment(LockableEntityBase TransactionOrder);

    @Update(
            "update d_admin set version = version+1 where id = #{id} and version=#{version}")
    int updateVersionAdmin(LockableEntityBase LockableEntityBase);

    @Update(
            "update d_task set version = version+1 where id = #{id} and version=#{version}")
    int updateVersionTask(LockableEntityBase LockableEntityBase);
}
