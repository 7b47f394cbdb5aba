package net.misara.common.domain;

/**
 * The disabled column of d_wallet and d_useraccount. PENDING marks a wallet that is waiting for
 * its pending transactions before it is disabled.
 */
public enum WalletStatusEnum {
    ENABLED(0),
    DISABLED(1),
    PENDING(2);

    private Integer code;

    WalletStatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * True when the stored value is this status; null matches nothing.
     */
    public boolean equalWith(Integer value) {
        return code.equals(value);
    }
}
