package net.misara.common.domain;

/**
 * type of d_withdraw_money_order; a withdrawal asked for by the merchant is 0, as in SettleTypeEnum.
 */
public enum WithdrawTypeEnum {
    WITHDRAW(0);

    private Integer code;

    WithdrawTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
