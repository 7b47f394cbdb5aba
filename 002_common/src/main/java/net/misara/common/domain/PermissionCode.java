/*
 * Defines permission codes, mostly in operate and view pairs such as 10 and 11 for WALLET_OPERATE
 * and WALLET_VIEW, with BANK using three codes from 70 to 72, a few single dashboard and key
 * permissions, and two codes at 9999 and 10000. A constant can be found by its numeric code or by
 * its flag, and all constants can be listed as a map or as a list.
 */
package net.misara.common.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PermissionCode {
    WALLET_OPERATE(10, "WALLET_OPERATE"), WALLET_VIEW(11, "WALLET_VIEW"),

    /**
     * The flags for these two are TRASACTION_OPERATE and TRASACTION_VIEW, and getEnum(String)
     * matches flags, not constant names.
     */
    TRANSACTION_OPERATE(20, "TRASACTION_OPERATE"), TRANSACTION_VIEW(21,
        "TRASACTION_VIEW"),

        WITHDRAW_OPERATE(30, "WITHDRAW_OPERATE"), WITHDRAW_VIEW(31,
                "WITHDRAW_VIEW"),
    INVOICE_OPERATE(40, "INVOICE_OPERATE"), INVOICE_VIEW(41, "INVOICE_VIEW"),

    USER_OPERATE(50, "USER_OPERATE"), USER_VIEW(51, "USER_VIEW"), ORG_OPERATE(60,
        "ORG_OPERATE"), ORG_VIEW(61, "ORG_VIEW"),

    BANK_CREATE(70, "BANK_CREATE"), BANK_OPERATE(71, "BANK_OPERATE"), BANK_VIEW(72,
        "BANK_VIEW"),

    ROLE_OPERATE(80, "ROLE_OPERATE"), ROLE_VIEW(81, "ROLE_VIEW"),

    CUSTOMER_OPERATE(90, "CUSTOMER_OPERATE"), CUSTOMER_VIEW(91,
        "CUSTOMER_VIEW"),

    TASK_OPERATE(100, "TASK_OPERATE"), TASK_VIEW(101, "TASK_VIEW"),

    PRICING_PLAN_OPERATE(110, "PRICING_PLAN_OPERATE"), PRICING_PLAN_VIEW(111,
        "PRICING_PLAN_VIEW"),

    REFUND_OPERATE(112, "REFUND_OPERATE"),

    API_KEY_VIEW(120, "API_KEY_VIEW"),

    COUPON_DASHBOARD(131, "COUPON_DASHBOARD"),

    PRE_COUPON_DASHBOARD(132, "PRE_COUPON_DASHBOARD"),

    RAFFLE_DASHBOARD(133, "RAFFLE_DASHBOARD"),

    UNKNOW(9999, "UNKNOW PERMISSION"), TEST(10000, "TEST");

    private int code;

    private String flag;

    PermissionCode(int code, String flag) {
        this.code = code;
        this.flag = flag;
    }

    /**
     * Returns a raw HashMap from Integer code to constant, built fresh on each call.
     */
    public static Map getEnumMap() {

        PermissionCode[] enums = PermissionCode.values();

        Map m = new HashMap();

        int c = PermissionCode.values().length;

        for (int i = 0; i < c; i++) {
            m.put(enums[i].code, enums[i]);
        }
        return m;
    }

    /**
     * Copies the constants into a new ArrayList in declaration order, so a caller can modify it
     * without affecting the enum.
     */
    public static List<PermissionCode> getEnumList() {

        PermissionCode[] enums = PermissionCode.values();

        List<PermissionCode> list = new ArrayList<PermissionCode>();

        int c = PermissionCode.values().length;

        for (int i = 0; i < c; i++) {
            list.add(enums[i]);
        }
        return list;
    }

    /**
     * Scans linearly by code; an unknown code such as 12 returns null rather than UNKNOW.
     */
    public static PermissionCode getEnum(int code) {

        PermissionCode[] enums = PermissionCode.values();

        int c = PermissionCode.values().length;

        for (int i = 0; i < c; i++) {
            if (enums[i].code == code) {
                return enums[i];
            }
        }
        return null;
    }

    /**
     * Upper-cases the argument and compares it with the flag, so "wallet_view" returns
     * WALLET_VIEW, "transaction_view" returns null, and null throws NullPointerException.
     */
    public static PermissionCode getEnum(String desc) {

        PermissionCode[] enums = PermissionCode.values();

        int c = PermissionCode.values().length;

        for (int i = 0; i < c; i++) {
            if (enums[i].flag.equals(desc.toUpperCase())) {
                return enums[i];
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    /**
     * The setters change the shared constant, so later lookups and maps see the new code or flag.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
