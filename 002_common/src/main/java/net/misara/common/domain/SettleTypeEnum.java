/*
 * Settlement kinds with codes 0 to 5; getName turns a code into the constant's name.
 */
package net.misara.common.domain;

public enum SettleTypeEnum {
    WITHDRAW(0),
    AUTO_WITHDRAW_NORMAL(1),
    AUTO_WITHDRAW_COMB(2),
    AUTO_WITHDRAW_BACKUP(3),
    DD_REFUND(4),
    POLIPAY_REFUND(5);

    private Integer code;

    SettleTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public static String getName(Integer code) {
        String name = null;
        SettleTypeEnum[] enums = SettleTypeEnum.values();

        if (enums != null && enums.length > 0) {
            for (SettleTypeEnum item : enums) {
                // This calls equals on the argument, so a null code throws NullPointerException.
                // The loop does not stop at a match, but codes are unique, so getName(4) still
                // yields "DD_REFUND", and an unknown code leaves name null.
                if (code.equals(item.getCode())) {
                    name = item.name();
                }
            }
        }
        return name;
    }
}
