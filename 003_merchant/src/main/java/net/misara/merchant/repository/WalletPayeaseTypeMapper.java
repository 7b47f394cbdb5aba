/*
 * Reads and inserts the same wallet-code to payease-number mapping in the same table as
 * WalletPayeaseMapper.
 */
package net.misara.merchant.repository;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface WalletPayeaseTypeMapper {

    @Select("select payease_no from d_WALLET_PAYEASETYPE where wallet_code = #{walletCode}")
    String getPayeaseNoByWalletCode(String walletCode);

    /**
     * The parameter names are given in snake case so that they match the placeholders used in the
     * statement.
     */
    @Insert("insert into d_WALLET_PAYEASETYPE(wallet_code, payease_no) values(#{wallet_code}, #{payease_no})")
    int addWalletPayease(@Param("wallet_code") String walletCode, @Param("payease_no") String payeaseNo);
}
