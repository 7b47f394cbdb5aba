/*
 * Finds voucher wallet entries whose action begins with a given prefix, through one MyBatis
 * select.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.AppVoucherWalletEntryDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface AppVoucherWalletEntryMapper {
    /**
     * The trailing % turns the bound value into a prefix match, so "pay" matches "payout"; a % or
     * _ inside the value still acts as a wildcard.
     */
    @Select("select * from d_app_voucher_wallet_entries where action like concat(#{action}, '%')")
    List<AppVoucherWalletEntryDO> getListStartWithAction(@Param("action") String action);
}
