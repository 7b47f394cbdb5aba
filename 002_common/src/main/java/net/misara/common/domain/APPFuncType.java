/*
 * Lists the app function kinds, each pairing a numeric code with a text flag, and resolves either
 * form back to a constant, with Transfer as the fallback.
 */
package net.misara.common.domain;

public enum APPFuncType {
    Scan(0, "Scan"),

    Transfer(1, "Transfer"),

    Online(2, "Online"),

    CCFX(3, "CCFX");

    private int code;

    private String flag;

    private APPFuncType(int code, String flag) {
        this.code = code;
        this.flag = flag;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Matches the flag ignoring case, so "online" and "ONLINE" both give Online. Null or any
     * unmatched text falls through to Transfer, never null.
     */
    public static APPFuncType getEnum(String desc) {
        APPFuncType[] enums = APPFuncType.values();
        int c = APPFuncType.values().length;
        for (int i = 0; i < c; i++) {
            if (enums[i].getFlag().equalsIgnoreCase(desc)) {
                return enums[i];
            }
        }
        return APPFuncType.Transfer;
    }

    /**
     * Unknown codes also yield Transfer, for example getEnum(7).
     */
    public static APPFuncType getEnum(int code) {
        APPFuncType[] enums = APPFuncType.values();
        int c = APPFuncType.values().length;
        for (int i = 0; i < c; i++) {
            if (enums[i].getCode() == code) {
                return enums[i];
            }
        }
        return APPFuncType.Transfer;
    }

}
