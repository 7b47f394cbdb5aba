package net.misara.common.domain;

/**
 * good_type of d_app_good_fees and d_app_good_applicable_users: 1 points at d_app_coupons.
 */
public enum AppGoodFeeGoodType {
    COUPON(1);

    private Integer code;

    AppGoodFeeGoodType(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
