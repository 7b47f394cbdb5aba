/*
 * MyBatis mapper for currencies that adds two reads to the generic BaseMapper operations. One maps
 * a single currency column to CurrencyType by id, and the other lists every full row.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.Currency;
import net.misara.common.repository.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface CurrencyMapper extends BaseMapper<Currency>{
    @Select("SELECT currency FROM s_currency WHERE id = #{id}")
    CurrencyType getCurrencyById(int id);

    @Select("SELECT * FROM s_currency")
    List<Currency> getAllCurrencies();
}
