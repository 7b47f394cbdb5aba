/*
 * Writes direct-debit records to d_directdebit: insert adds a row and update patches it by id.
 * Every timestamp comes from the caller rather than the database clock.
 */
package net.misara.merchant.repository;

import net.misara.merchant.model.DirectDebit;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface DirectDebitMapper {

    /**
     * The generated key is copied into the id property of the DirectDebit passed in, and update
     * needs that id.
     */
    @Insert("INSERT INTO d_directdebit(wallet_id, receipt, recv_time, settlement_date, response_code, status,"
            + " create_date, modify_date) VALUE(#{walletId}, #{receipt}, #{recvTime}, #{settlementDate},"
            + " #{responseCode}, #{status}, #{createDate}, #{modifyDate})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(DirectDebit debit);

    /**
     * modify_date is always set first, so each optional field brings its own leading comma; null
     * fields keep their stored values.
     */
    @Update("<script>UPDATE d_directdebit SET modify_date=#{modifyDate} "
            + "<if test=\"receipt!=null\">, receipt=#{receipt} </if>"
            + "<if test=\"recvTime!=null\">, recv_time=#{recvTime} </if>"
            + "<if test=\"settlementDate!=null\">, settlement_date=#{settlementDate} </if>"
            + "<if test=\"responseCode!=null\">, response_code=#{responseCode} </if>"
            + "<if test=\"status!=null\">, status=#{status} </if>"
            + "WHERE id=#{id}"
            + "</script>")
    int update(DirectDebit debit);
}
