/*
 * Reads bank entries from s_payease_banks into PayeaseBanks, either one by bank_id or all rows.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.PayeaseBanks;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface PayeaseBanksMapper {

    /**
     * Expects at most one row per bank_id, since a single-object return throws on several matches.
     */
    @Select("select id, bank_id, bank_name from s_payease_banks where bank_id = #{bankId}")
    PayeaseBanks getPayeaseBanksByBankId(int bankId);
    
    @Select("select id, bank_id as bank_id, bank_name as bank_name from s_payease_banks")
    List<PayeaseBanks> getPayeaseBanks();
}
