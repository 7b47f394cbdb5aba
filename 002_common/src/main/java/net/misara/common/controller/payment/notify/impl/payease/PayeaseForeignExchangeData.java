/*
 * Mutable holder for the fields of a payment notification; each field has a plain getter and
 * setter and no validation. Equality, hashing and the string form are written out by hand over the
 * same nine fields in the same order, so adding a field means updating equals, hashCode and
 * toString together. Because the class is a Spring component, the container creates the instance,
 * and code that injects it gets a bean whose setters change shared state rather than a fresh copy
 * per notification.
 */
package net.misara.common.controller.payment.notify.impl.payease;

import java.math.BigDecimal;

import org.springframework.stereotype.Component;

/**
 * Spring's default singleton scope applies unless configured elsewhere, so one instance is shared
 * by every injection point and concurrent setter calls can interleave.
 */
@Component
public class PayeaseForeignExchangeData {
    // @formatter:off
    private String v_mid;
    private String v_oid;
    /**
     * The BigDecimal fields are compared with BigDecimal.equals, which also checks scale: 10.0 and
     * 10.00 make two objects unequal and usually give different hash codes.
     */
    private BigDecimal v_amount;
    private Integer v_moneytype;
    private String v_sign;
    private BigDecimal v_cbprmbamount;
    private BigDecimal v_cbptransamount;
    private BigDecimal v_cbpexchangerate;
    private String v_cbptranstime;
    // @formatter:on

    public String getV_mid() {
        return v_mid;
    }

    public String getV_oid() {
        return v_oid;
    }

    public BigDecimal getV_amount() {
        return v_amount;
    }

    public Integer getV_moneytype() {
        return v_moneytype;
    }

    public String getV_sign() {
        return v_sign;
    }

    public BigDecimal getV_cbprmbamount() {
        return v_cbprmbamount;
    }

    public BigDecimal getV_cbptransamount() {
        return v_cbptransamount;
    }

    public BigDecimal getV_cbpexchangerate() {
        return v_cbpexchangerate;
    }

    public String getV_cbptranstime() {
        return v_cbptranstime;
    }

    public void setV_mid(String v_mid) {
        this.v_mid = v_mid;
    }

    public void setV_oid(String v_oid) {
        this.v_oid = v_oid;
    }

    public void setV_amount(BigDecimal v_amount) {
        this.v_amount = v_amount;
    }

    public void setV_moneytype(Integer v_moneytype) {
        this.v_moneytype = v_moneytype;
    }

    public void setV_sign(String v_sign) {
        this.v_sign = v_sign;
    }

    public void setV_cbprmbamount(BigDecimal v_cbprmbamount) {
        this.v_cbprmbamount = v_cbprmbamount;
    }

    public void setV_cbptransamount(BigDecimal v_cbptransamount) {
        this.v_cbptransamount = v_cbptransamount;
    }

    public void setV_cbpexchangerate(BigDecimal v_cbpexchangerate) {
        this.v_cbpexchangerate = v_cbpexchangerate;
    }

    public void setV_cbptranstime(String v_cbptranstime) {
        this.v_cbptranstime = v_cbptranstime;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object o) {
        if (o == this)
            return true;
        if (!(o instanceof PayeaseForeignExchangeData))
            return false;
        final PayeaseForeignExchangeData other = (PayeaseForeignExchangeData) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass narrows
        // canEqual, so a base instance never equals a subclass instance that refuses it.
        if (!other.canEqual((java.lang.Object) this))
            return false;
        final java.lang.Object this$v_mid = this.getV_mid();
        final java.lang.Object other$v_mid = other.getV_mid();
        // A null field matches only another null; otherwise the non-null value's own equals
        // decides, so no NullPointerException arises from either side.
        if (this$v_mid == null ? other$v_mid != null : !this$v_mid.equals(other$v_mid))
            return false;
        final java.lang.Object this$v_oid = this.getV_oid();
        final java.lang.Object other$v_oid = other.getV_oid();
        if (this$v_oid == null ? other$v_oid != null : !this$v_oid.equals(other$v_oid))
            return false;
        final java.lang.Object this$v_amount = this.getV_amount();
        final java.lang.Object other$v_amount = other.getV_amount();
        if (this$v_amount == null ? other$v_amount != null : !this$v_amount.equals(other$v_amount))
            return false;
        final java.lang.Object this$v_moneytype = this.getV_moneytype();
        final java.lang.Object other$v_moneytype = other.getV_moneytype();
        if (this$v_moneytype == null ? other$v_moneytype != null : !this$v_moneytype.equals(other$v_moneytype))
            return false;
        final java.lang.Object this$v_sign = this.getV_sign();
        final java.lang.Object other$v_sign = other.getV_sign();
        if (this$v_sign == null ? other$v_sign != null : !this$v_sign.equals(other$v_sign))
            return false;
        final java.lang.Object this$v_cbprmbamount = this.getV_cbprmbamount();
        final java.lang.Object other$v_cbprmbamount = other.getV_cbprmbamount();
        if (this$v_cbprmbamount == null ? other$v_cbprmbamount != null
                : !this$v_cbprmbamount.equals(other$v_cbprmbamount))
            return false;
        final java.lang.Object this$v_cbptransamount = this.getV_cbptransamount();
        final java.lang.Object other$v_cbptransamount = other.getV_cbptransamount();
        if (this$v_cbptransamount == null ? other$v_cbptransamount != null
                : !this$v_cbptransamount.equals(other$v_cbptransamount))
            return false;
        final java.lang.Object this$v_cbpexchangerate = this.getV_cbpexchangerate();
        final java.lang.Object other$v_cbpexchangerate = other.getV_cbpexchangerate();
        if (this$v_cbpexchangerate == null ? other$v_cbpexchangerate != null
                : !this$v_cbpexchangerate.equals(other$v_cbpexchangerate))
            return false;
        final java.lang.Object this$v_cbptranstime = this.getV_cbptranstime();
        final java.lang.Object other$v_cbptranstime = other.getV_cbptranstime();
        if (this$v_cbptranstime == null ? other$v_cbptranstime != null
                : !this$v_cbptranstime.equals(other$v_cbptranstime))
            return false;
        return true;
    }

    /**
     * Subclasses that add fields should override this together with equals so mixed-type
     * comparisons return false in both directions.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof PayeaseForeignExchangeData;
    }

    @java.lang.Override
    public int hashCode() {
        // Folds the fields in declaration order as result = result * 59 + fieldHash, with a null
        // field counting as 43; with v_mid null the first step gives 1 * 59 + 43 = 102. Integer
        // overflow wraps silently, which is harmless for a hash. Equal objects always get equal
        // results because the same fields feed both methods.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $v_mid = this.getV_mid();
        result = result * PRIME + ($v_mid == null ? 43 : $v_mid.hashCode());
        final java.lang.Object $v_oid = this.getV_oid();
        result = result * PRIME + ($v_oid == null ? 43 : $v_oid.hashCode());
        final java.lang.Object $v_amount = this.getV_amount();
        result = result * PRIME + ($v_amount == null ? 43 : $v_amount.hashCode());
        final java.lang.Object $v_moneytype = this.getV_moneytype();
        result = result * PRIME + ($v_moneytype == null ? 43 : $v_moneytype.hashCode());
        final java.lang.Object $v_sign = this.getV_sign();
        result = result * PRIME + ($v_sign == null ? 43 : $v_sign.hashCode());
        final java.lang.Object $v_cbprmbamount = this.getV_cbprmbamount();
        result = result * PRIME + ($v_cbprmbamount == null ? 43 : $v_cbprmbamount.hashCode());
        final java.lang.Object $v_cbptransamount = this.getV_cbptransamount();
        result = result * PRIME + ($v_cbptransamount == null ? 43 : $v_cbptransamount.hashCode());
        final java.lang.Object $v_cbpexchangerate = this.getV_cbpexchangerate();
        result = result * PRIME + ($v_cbpexchangerate == null ? 43 : $v_cbpexchangerate.hashCode());
        final java.lang.Object $v_cbptranstime = this.getV_cbptranstime();
        result = result * PRIME + ($v_cbptranstime == null ? 43 : $v_cbptranstime.hashCode());
        return result;
    }

    @java.lang.Override
    public java.lang.String toString() {
        // Concatenates every field, printing null fields as the text null; the output includes
        // v_sign, so logging it writes that value out.
        return "PayeaseForeignExchangeData(v_mid=" + this.getV_mid() + ", v_oid=" + this.getV_oid() + ", v_amount="
                + this.getV_amount() + ", v_moneytype=" + this.getV_moneytype() + ", v_sign=" + this.getV_sign()
                + ", v_cbprmbamount=" + this.getV_cbprmbamount() + ", v_cbptransamount=" + this.getV_cbptransamount()
                + ", v_cbpexchangerate=" + this.getV_cbpexchangerate() + ", v_cbptranstime=" + this.getV_cbptranstime()
                + ")";
    }

}
