/*
 * Gives the voucher states unused, used and expired the codes 0, 1 and 2, and maps a code back to
 * its state.
 */
package net.misara.common.domain;

public enum VirtualGoodVoucherStatus {
    UNUSED(0), USED(1), EXPIRED(2);

    private Integer code;

    VirtualGoodVoucherStatus(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Calls equals on each constant's code, so a null or unmatched argument returns null instead
     * of throwing.
     */
    public static VirtualGoodVoucherStatus getEnum(Integer code) {
        VirtualGoodVoucherStatus[] statuses = VirtualGoodVoucherStatus.values();
        for (VirtualGoodVoucherStatus s : statuses) {
            if (s.getCode().equals(code)) {
                return s;
            }
        }
        return null;
    }
}
