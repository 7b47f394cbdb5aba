/*
 * Reads and writes remittance rows in d_remittance through MyBatis annotation SQL, aliasing each
 * snake_case column to its RemittanceDO property name. save creates a row, the find methods fetch
 * by id, transaction id or owner, and update changes only the fields that are non-null. Lookups
 * that take both a key and userId return null when the row belongs to another user, while findById
 * and findUserIdById match on id alone.
 */
package net.misara.merchant.repository;

import java.math.BigDecimal;
import java.util.List;

import net.misara.common.model.RemittanceDO;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface RemittanceMapper {

    /**
     * The id is not generated here, so the caller must set it before saving. notes, message and
     * cfg_order_id are not written until update fills them. Both timestamps come from the database
     * clock in UTC, not from the object.
     */
    @Insert("INSERT INTO d_remittance(id, user_id, receiver_id, txn_id, rate, buy_currency, buy_amount, sell_currency, sell_amount, status, create_date, modify_date) " +
            "VALUES(#{id}, #{userId}, #{receiverId}, #{txnId}, #{rate}, #{buyCurrency}, #{buyAmount}, #{sellCurrency}, #{sellAmount}, #{status}, UTC_TIMESTAMP(), UTC_TIMESTAMP())")
    int save(RemittanceDO remittance);

    @Select("SELECT id, user_id AS userId, receiver_id AS receiverId, txn_id AS txnId, " +
            "cfg_order_id AS cfgOrderId, rate, buy_currency AS buyCurrency, buy_amount AS buyAmount, " +
            "sell_currency AS sellCurrency, sell_amount AS sellAmount, status, notes, message, " +
            "create_date AS createDate, modify_date AS modifyDate " +
            "FROM d_remittance WHERE txn_id=#{txnId} AND user_id=#{userId}")
    RemittanceDO findByTxnIdAndUserId(@Param("txnId") String txnId, @Param("userId") String userId);

    @Select("SELECT id, user_id AS userId, receiver_id AS receiverId, txn_id AS txnId, " +
            "cfg_order_id AS cfgOrderId, rate, buy_currency AS buyCurrency, buy_amount AS buyAmount, " +
            "sell_currency AS sellCurrency, sell_amount AS sellAmount, status, notes, message, " +
            "create_date AS createDate, modify_date AS modifyDate " +
            "FROM d_remittance WHERE id=#{id} AND user_id=#{userId}")
    RemittanceDO findByIdAndUserId(@Param("id") String id, @Param("userId") String userId);

    @Select("SELECT id, user_id AS userId, receiver_id AS receiverId, txn_id AS txnId, " +
            "cfg_order_id AS cfgOrderId, rate, buy_currency AS buyCurrency, buy_amount AS buyAmount, " +
            "sell_currency AS sellCurrency, sell_amount AS sellAmount, status, notes, message, " +
            "create_date AS createDate, modify_date AS modifyDate " +
            "FROM d_remittance WHERE id=#{id}")
    RemittanceDO findById(String id);

    /**
     * Keyset paging: the first page passes a null lastId, and each later page passes the smallest
     * id of the previous page, so only rows with a lower id follow, newest id first, at most
     * pageSize per call. Rows without a receiver_id are skipped, and the CDATA wrapper keeps the <
     * from being read as XML.
     */
    @Select("<script>" +
            "SELECT id, user_id AS userId, receiver_id AS receiverId, txn_id AS txnId, " +
            "cfg_order_id AS cfgOrderId, rate, buy_currency AS buyCurrency, buy_amount AS buyAmount, " +
            "sell_currency AS sellCurrency, sell_amount AS sellAmount, status, notes, message, " +
            "create_date AS createDate, modify_date AS modifyDate " +
            "FROM d_remittance " +
            "WHERE user_id=#{userId} AND receiver_id IS NOT NULL " +
            "<if test=\"lastId!=null\"> AND <![CDATA[id < #{lastId}]]> </if>" +
            "ORDER BY id DESC " +
            "LIMIT #{pageSize}" +
            "</script>")
    List<RemittanceDO> findByPage(@Param("userId") String userId, @Param("lastId") String lastId, @Param("pageSize") Integer pageSize);

    @Select("SELECT user_id FROM d_remittance WHERE id=#{id}")
    String findUserIdById(String id);

    /**
     * Sums sell_amount over every row of the user, whatever its status; with no rows SQL SUM
     * yields NULL, so the result is null rather than zero.
     */
    @Select("SELECT SUM(sell_amount) FROM d_remittance WHERE user_id=#{userId}")
    BigDecimal findSumOfTxnByUserId(String userId);

    /**
     * modify_date is always set, so the SET clause is never empty and each optional field adds its
     * own leading comma. A null property leaves that column unchanged, so this cannot clear a
     * value. The row is matched by id only.
     */
    @Update("<script>UPDATE d_remittance SET modify_date=UTC_TIMESTAMP() " +
            "<if test=\"status!=null\">, status=#{status}</if>" +
            "<if test=\"notes!=null\">, notes=#{notes}</if>" +
            "<if test=\"message!=null\">, message=#{message}</if>" +
            "<if test=\"cfgOrderId!=null\">, cfg_order_id=#{cfgOrderId}</if>" +
            "<if test=\"receiverId!=null\">, receiver_id=#{receiverId}</if>" +
            "<if test=\"txnId!=null\">, txn_id=#{txnId}</if>" +
            "WHERE id=#{id}" +
            "</script>")
    int update(RemittanceDO remittance);
}
