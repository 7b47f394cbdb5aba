/*
 * Gives each payment gateway a numeric code and a lowercase flag string, and getEnum resolves a
 * flag back to its constant. Codes run 0 to 10, and ALL sits apart at 99.
 */
package net.misara.merchant.common.domain;

public enum GatewayEnum {

    PAYEASE(0, "payease"),

    WECHAT(1, "wechat"),

    ALIPAY(2, "alipay"),

    JDPAY(3, "jdpay"),

    BDPAY(4, "bdpay"),

    FLO2CASH(5, "flo2cash"),

    UNIONPAY(6, "unionpay"),

    MISARA(7, "misara"),

    DIRECTDEBIT(8, "directdebit"),

    DD(9, "dd"),

    POLIPAY(10, "polipay"),

    ALL(99, "all");

    private int code;

    private String flag;

    GatewayEnum(int code, String flag) {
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
     * Scans every constant and compares flags ignoring case, so "AliPay" yields ALIPAY. It returns
     * null when nothing matches, including when desc is null.
     */
    public static GatewayEnum getEnum(String desc) {
        GatewayEnum[] enums = GatewayEnum.values();
        int c = GatewayEnum.values().length;
        for (int i = 0; i < c; i++) {
            if (enums[i].getFlag().equalsIgnoreCase(desc)) {
                return enums[i];
            }
        }
        return null;
    }

}
