/*
 * Whether a coupon is switched on, as int code 0 for disabled or 1 for enabled.
 */
package net.misara.common.domain;

public enum CouponStatusEnum {
    DISABLED(0),
    ENABLED(1);

    private int code;

    CouponStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
