/*
 * Keeps one status row per gateway transaction id in d_gateway_txn_info; findOne reads it and
 * saveOne writes it.
 */
package net.misara.merchant.repository;

import net.misara.merchant.model.GatewayTxnInfo;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface GatewayTxnInfoMapper {
    @Select("SELECT txn_id AS txnId, status, create_date AS createDate, modify_date AS modifyDate"
            + " FROM d_gateway_txn_info WHERE txn_id=#{id}")
    GatewayTxnInfo findOne(@Param("id") String txnId);

    /**
     * When the insert hits an existing key it acts as an upsert: only status and modify_date
     * change, and the first create_date stays.
     */
    @Insert("INSERT INTO d_gateway_txn_info(txn_id, status, create_date, modify_date) "
            + "VALUES(#{txnId}, #{status}, #{createDate}, "
            + "#{modifyDate}) ON DUPLICATE KEY UPDATE status=#{status}, modify_date=#{modifyDate}")
    int saveOne(GatewayTxnInfo gatewayTxnInfo);
}
