/*
 * Gives direct debit outcomes the numeric codes 0, 1 and 2 and resolves a code back to its
 * constant.
 */
package net.misara.common.domain;

public enum DirectDebitStatus {
    pending(0),
    success(1),
    failed(2);

    private Integer code;

    DirectDebitStatus(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Uses equals on the stored code, so a null or unknown code returns null instead of throwing.
     */
    public static DirectDebitStatus getByCode(Integer code) {
        DirectDebitStatus[] arr = DirectDebitStatus.values();
        for (DirectDebitStatus status : arr) {
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        return null;
    }
}
