/*
 * Three coupon types, each with a fixed numeric code from 1 to 3 read through getCode.
 */
package net.misara.common.domain;

public enum PreCouponTypeEnum {
    PRE_COUPON(1),
    PRE_COUPON_MULTIPLE(2),
    GIFT_CARD(3);

    private int code;

    PreCouponTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
