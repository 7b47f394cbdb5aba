/*
 * Who issues a coupon, stored as int code 0 or 1.
 */
package net.misara.common.domain;

public enum CouponIssuerEnum {
    MONEY_MORE(0),
    MERCHANT(1);

    private int code;

    CouponIssuerEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
