/*
 * Spring Data JPA derives each finder's query from its name: every property after By and joined by
 * And becomes an equality filter, and all matching plans come back as a list, empty when none
 * match. The filters grow from merchant alone to merchant with method, currencies, pay type,
 * in-app flag and account code.
 */
package net.misara.common.margin;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PricingPlanObjRepo extends JpaRepository<PricingPlanObj, Integer> {

    public List<PricingPlanObj> findPricingPlanObjsByMerchantId(final Integer merchantId);
    public List<PricingPlanObj> findPricingPlanObjsByMerchantIdAndAccountCode(final Integer merchantId, final String accountCode);
    public List<PricingPlanObj> findPricingPlanObjsByMerchantIdAndPaymentMethodAndMerchantCcyAndPayTypeAndAccountCode(final Integer merchantId, final String paymentMethod, final String merchantCcy, final String payType, final String accountCode);
    /**
     * Parameters bind by position in name order, so customerCcy comes after payType here, not next
     * to merchantCcy.
     */
    public List<PricingPlanObj> findPricingPlanObjsByMerchantIdAndPaymentMethodAndMerchantCcyAndPayTypeAndCustomerCcyAndInAppAndAccountCode(final Integer merchantId, final String paymentMethod, final String merchantCcy, final String payType, final String customerCcy, final Integer inApp, final String accountCode);
    public List<PricingPlanObj> findPricingPlanObjsByMerchantIdAndPaymentMethodAndMerchantCcyAndAccountCode(final Integer merchantId, final String paymentMethod, final String merchantCcy, final String accountCode);
    public List<PricingPlanObj> findPricingPlanObjsByMerchantIdAndPaymentMethodAndAccountCode(final Integer merchantId, final String paymentMethod, final String accountCode);
}
