/*
 * Holds one merchant's pricing terms for a payment method and currency pair, with Lombok
 * generating accessors, equals, hashCode, toString, a builder and constructors; the builder and
 * all-args constructor set only fields declared here, not inherited ones.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.PaymentType;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PricingPlan extends LockableEntityBase {

    /**
     * Fields are public, so callers can read or assign them directly as well as through the
     * generated getters and setters.
     */
    public Integer merchantId;
    public Date effectiveDate;
    public PaymentType paymentMethod;

    public Integer inApp;
    public CurrencyType merchantCcy;
    public CurrencyType customerCcy;
    public Date expiryDate;
    public BigDecimal margin;
    public Boolean isMerchantPaysMargin;
    public Boolean isActive;
    public String comments;
    public String payType;
    public BigDecimal profitSharing;
    public BigDecimal maximumMargin;
    public String accountCode;

}
