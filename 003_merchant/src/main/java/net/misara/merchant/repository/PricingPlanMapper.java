/*
 * Manages d_pricing_plan rows on top of BaseMapper: deleting one plan or all of a merchant's
 * plans, overwriting a plan by id, and reading the separate default-plan table.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.PricingPlan;
import net.misara.merchant.model.PricingPlanDefault;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface PricingPlanMapper extends BaseMapper<PricingPlan> {

    /**
     * Returns the number of rows deleted, which is 0 when the id does not exist.
     */
    @Delete("DELETE FROM d_pricing_plan WHERE id = #{id}")
    int delete(Integer id);

    /**
     * 根据商家id删除所有的定价方案
     *
     * @param merchantId 商家id
     */
    @Delete("DELETE FROM d_pricing_plan WHERE merchant_id = #{merchantId}")
    int deleteByMerchantId(Integer merchantId);

    /**
     * Replaces the inherited update with one that writes every listed column from the model. A
     * null field therefore stores NULL rather than keeping the old value.
     */
    @Override
    @Update("UPDATE d_pricing_plan SET id=#{id},merchant_id=#{merchantId},payment_method=#{paymentMethod},in_app=#{inApp},"
            + "merchant_ccy=#{merchantCcy},customer_ccy=#{customerCcy},margin=#{margin},profit_sharing=#{profitSharing},"
            + "is_merchant_pays_margin=#{isMerchantPaysMargin},comments=#{comments},is_active=#{isActive}, "
            + "pay_type = #{payType}"
            + "WHERE id = #{id}")
    void update(PricingPlan model);

    /**
     * Returns every row of d_pricing_plan_default, unfiltered and in no guaranteed order.
     */
    @Select("SELECT * FROM d_pricing_plan_default")
    List<PricingPlanDefault> getDefaultPricingPlan();

}
