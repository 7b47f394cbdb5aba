package net.misara.merchant.common.domain;

/**
 * Status of a withdraw money order. A new order starts as INIT (applied, waiting for review),
 * numbered from 0 like SettleStatusEnum.
 */
public enum WithdrawMoneyStatusEnum {
    INIT(0);

    private Integer id;

    WithdrawMoneyStatusEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
