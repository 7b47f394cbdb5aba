/*
 * Lifecycle of a taken coupon, from inactivated (0) through unused (1) to used (2).
 */
package net.misara.common.domain;

public enum CouponTakeStatusEnum {
    INACTIVATED(0),
    UNUSED(1),
    USED(2);

    private int code;

    CouponTakeStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
