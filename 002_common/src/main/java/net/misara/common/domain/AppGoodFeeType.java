package net.misara.common.domain;

/**
 * fee_type of d_app_good_fees. A commission is taken from the payee, an allowance is paid to it.
 */
public enum AppGoodFeeType {
    COMMISSION(1),
    ALLOWANCE(2);

    private Integer code;

    AppGoodFeeType(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
