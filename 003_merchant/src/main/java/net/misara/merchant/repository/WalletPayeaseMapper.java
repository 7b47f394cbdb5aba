/*
 * Maps a wallet code to a payease number in a single table, with methods to read, insert and
 * overwrite the mapping.
 */
package net.misara.merchant.repository;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface WalletPayeaseMapper {

    /**
     * Returns null when the wallet has no mapping, and MyBatis throws if several rows match.
     */
    @Select("select payease_no from d_WALLET_PAYEASETYPE where wallet_code = #{walletCode}")
    String getPayeaseNoByWalletCode(String walletCode);

    @Insert("insert into d_WALLET_PAYEASETYPE(wallet_code, payease_no) values(#{walletCode}, #{payeaseNo})")
    int addWalletPayease(@Param("walletCode") String walletCode, @Param("payeaseNo") String payeaseNo);

    /**
     * Returns 0 when no row exists for the wallet code, in which case the mapping has to be
     * created with the insert method instead.
     */
    @Update("update d_WALLET_PAYEASETYPE set payease_no=#{payeaseNo} where wallet_code=#{walletCode}")
    int updateWalletPayeaseNoByWalletCode(@Param("walletCode") String walletCode, @Param("payeaseNo") String payeaseNo);

}
