package net.misara.common.domain;

/**
 * status of d_remittance. An order is created (0), pending once paid and sent on, then success or
 * fail as the exchange partner reports.
 */
public enum RemittanceStatus {
    created(0),
    pending(1),
    success(2),
    fail(3);

    private Integer code;

    RemittanceStatus(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
