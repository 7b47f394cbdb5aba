/*
 * Maps one row of d_pricing_plan to a JPA entity holding a merchant's margin, fee and
 * profit-sharing settings, keyed by payment method, pay type, currencies, in-app flag and account
 * code. Lombok generates accessors, a builder and no-arg and all-args constructors, and a
 * hand-written constructor clones a plan onto another merchant.
 */
package net.misara.common.margin;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Equality and hash code skip timestamps, validity dates, comments, audit fields and version, so
 * two plans with the same id, keys and amounts compare equal even when only their dates or audit
 * data differ.
 */
@Data
@Builder
@Entity
@Table(name = "d_pricing_plan")
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(exclude = {"created", "updated", "effectiveDate", "expiryDate", "comments", "updateApp",
        "updateSvc", "updateUser", "version"})
public class PricingPlanObj implements Serializable {

    private static final long serialVersionUID = 6655908131988255660L;
    // The database identity column assigns this on insert, so it stays null on a new object until
    // it is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Integer id;

    // The builder stamps the current time unless a value is given, and JSON writes it as a
    // yyyy-MM-dd HH:mm:ss string.
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    @Builder.Default
    Date created = new Date();

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    Date updated;

    Integer merchantId;

    Date effectiveDate;

    String paymentMethod;

    Integer inApp;

    String merchantCcy;

    String customerCcy;

    Date expiryDate;

    BigDecimal margin;

    Boolean isMerchantPaysMargin;

    Boolean isActive;

    String comments;

    String payType;

    BigDecimal profitSharing;

    BigDecimal minimumMargin;

    BigDecimal maximumMargin;

    BigDecimal fixedFee;

    String accountCode;

    String updateApp;

    String updateSvc;

    String updateUser;

    Integer version;

    // Copies every field except id, and takes merchantId from the argument, so the copy has a null
    // id and saving it inserts a new row instead of updating the source plan.
    public PricingPlanObj(PricingPlanObj planObj, Integer merchantId) {
        this.created = planObj.created;
        this.updated = planObj.updated;
        this.merchantId = merchantId;
        this.effectiveDate = planObj.effectiveDate;
        this.paymentMethod = planObj.paymentMethod;
        this.inApp = planObj.inApp;
        this.merchantCcy = planObj.merchantCcy;
        this.customerCcy = planObj.customerCcy;
        this.expiryDate = planObj.expiryDate;
        this.margin = planObj.margin;
        this.isMerchantPaysMargin = planObj.isMerchantPaysMargin;
        this.isActive = planObj.isActive;
        this.comments = planObj.comments;
        this.payType = planObj.payType;
        this.profitSharing = planObj.profitSharing;
        this.minimumMargin = planObj.minimumMargin;
        this.maximumMargin = planObj.maximumMargin;
        this.fixedFee = planObj.fixedFee;
        this.updateApp = planObj.updateApp;
        this.updateSvc = planObj.updateSvc;
        this.updateUser = planObj.updateUser;
        this.version = planObj.version;
        this.accountCode = planObj.accountCode;
    }
}
