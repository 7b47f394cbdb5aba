/*
 * Coupon kinds, with int codes starting at 1, not 0.
 */
package net.misara.common.domain;

public enum CouponTypeEnum {
    DISCOUNT(1),
    PERCENT_OFF(2);

    private int code;

    CouponTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
