/*
 * Locks a transaction clock row by type and writes its transaction date.
 */
package net.misara.merchant.repository;

import java.util.Date;

import net.misara.merchant.common.domain.TxnClockType;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface TransactionClockMapper {

    /**
     * Returns the database's now(), not the stored date, while locking the row until the
     * surrounding transaction ends; the result is null if that clock type has no row.
     */
    @Select("select now() "
            + "FROM d_transaction_clock where clock_type = #{clockType} for update")
    Date selectForUpdateDateByClockType(TxnClockType clockType);

    @Select("update d_transaction_clock set transaction_date=#{transactionDate} "
            + "where clock_type = #{clockType}")
    void updateDateByClockType(TxnClockType clockType, Date transactionDate);

}
