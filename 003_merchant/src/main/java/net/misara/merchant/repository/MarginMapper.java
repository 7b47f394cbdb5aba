/*
 * Stores per-merchant margin rules in d_margin, one row per id, and looks them up by merchant,
 * payment method and merchant currency. Parameters are bound by snake_case names, so Margin must
 * expose properties with those exact names. The reads use SELECT * and rely on MyBatis mapping
 * columns to properties by name.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.merchant.model.Margin;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface MarginMapper {

    /**
     * The id comes from the caller's Margin rather than being generated. A row whose id already
     * exists would fail on the table's key.
     */
    @Insert("INSERT INTO d_margin("
            + "id,merchant_id,payment_method"
            + ",und,pay,strategy,margin,is_apply_to_customer_fx)"
            + " VALUES("
            + "#{id},#{merchant_id},#{payment_method},#{und},"
            + "#{pay},#{strategy},#{margin},#{is_apply_to_customer_fx})")
    int insert(Margin margin);

    @Delete("DELETE FROM d_margin WHERE id = #{id}")
    int delete(Integer id);

    /**
     * Rewrites every column of the row matched by id, including id itself with the same value. It
     * returns 0 when the id does not exist.
     */
    @Update("UPDATE d_margin SET id=#{id},merchant_id=#{merchant_id},payment_method=#{payment_method},und=#{und},pay=#{pay},strategy=#{strategy},margin=#{margin},is_apply_to_customer_fx=#{is_apply_to_customer_fx} WHERE id = #{id}")
    int update(Margin Margin);

    @Select("SELECT * FROM d_margin WHERE merchant_id = #{merchant_id}")
    List<Margin> getByMerchantId(Integer merchantId);

    @Select("SELECT * FROM d_margin WHERE merchant_id=#{merchant_id} and payment_method=#{payment_method}")
    List<Margin> getByMerchantIdAndPayMethod(@Param("merchant_id") Integer merchantId, @Param("payment_method") String payment_method);

    /**
     * Narrows the previous lookup further with the merchant_ccy column.
     */
    @Select("SELECT * FROM d_margin WHERE merchant_id=#{merchant_id} and payment_method=#{payment_method} and merchant_ccy=#{merchant_ccy}")
    List<Margin> getByMerchantIdAndPayMethodMerchantCcy(@Param("merchant_id") Integer merchantId, @Param("payment_method") String payment_method, @Param("merchant_ccy") String merchant_ccy);
}
