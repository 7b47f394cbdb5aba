/*
 * Read-only lookups over a bank directory of head banks, their addresses and branch items. A
 * caller can drill down step by step: getBanks, then a head bank's provinces, then its addresses
 * in one province, which carry city codes, then the branches for that bank and city code.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.FxBank;
import net.misara.merchant.model.FxBankAddress;
import net.misara.merchant.model.FxBankBranch;
import net.misara.merchant.model.FxBankFull;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface FxBankMapper {

    @Select("select * from s_fx_head_bank")
    List<FxBank> getBanks();

    /**
     * distinct turns a province that appears on several address rows into a single entry.
     */
    @Select("select distinct(province) from s_fx_bank_address where head_bank_code = #{bankCode}")
    List<String> getBankAddressProvincesByBankCode(@Param("bankCode") Integer bankCode);

    @Select("select * from s_fx_bank_address where head_bank_code = #{bankCode} and province = #{province}")
    List<FxBankAddress> getBankAddressByBankCodeAndProvince(@Param("bankCode") Integer bankCode,
            @Param("province") String province);

    @Select("select * from s_fx_bank_item where head_code = #{bankCode} and city_code = #{cityCode}")
    List<FxBankBranch> getBankBranchByBankCodeAndCityCode(@Param("bankCode") Integer bankCode,
                                                          @Param("cityCode") Integer cityCode);

    /**
     * This is an inner join on head_code=code, so branch items whose head code matches no head
     * bank are left out.
     */
    @Select("select bi.id as id, bi.head_code as headBankCode, bi.city_code as cityCode, bi.bank_name as bankName,"
            + " hb.name as headBankName from s_fx_bank_item bi, s_fx_head_bank hb where bi.head_code=hb.code")
    List<FxBankFull> getFxBankFullList();

    /**
     * Joins the item to its address on both city code and head bank code. It returns null when
     * nothing matches, and MyBatis raises an error if several address rows match.
     */
    @Select("select bi.id as id, bi.code as bankCode, bi.bank_name as bankName,"
            + " ba.province as province, ba.city as city from s_fx_bank_item bi, s_fx_bank_address ba"
            + " where bi.id=#{bankId} and ba.city_code=bi.city_code and ba.head_bank_code=bi.head_code")
    FxBankFull getFxBankFullByBankId(Integer bankId);

    @Select("select distinct city_code as cityCode,area,city,province from s_fx_bank_address")
    List<FxBankAddress> getAllAddress();

}
