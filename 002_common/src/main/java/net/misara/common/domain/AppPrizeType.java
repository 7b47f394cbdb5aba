package net.misara.common.domain;

/**
 * type of d_app_prizes. Red packets are paid into the wallet, so the prize lists leave type 1 out.
 */
public enum AppPrizeType {
    QDD_RED_PACKET(1);

    private Integer code;

    AppPrizeType(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
