/*
 * Fixed set of permission kinds, each holding a numeric code and a text flag that here equals the
 * constant's name. Lookups go either by code through getEnum(int) or by constant name through
 * getEnum(String). Both scan values() in declaration order and return null when nothing matches,
 * so callers must handle null rather than expect UNKNOW. getEnumList hands back a new list of all
 * constants that the caller owns.
 */
package net.misara.common.domain;

import java.util.ArrayList;
import java.util.List;

public enum PermissionEnum {

    /**
     * Code 0 is the placeholder kind, and PermissionInfo starts every new instance with it.
     */
    UNKNOW(0, "UNKNOW"),
    CreateInvoice(1, "CreateInvoice"),
    StaticQRCODE(2, "StaticQRCODE"),
    Transfer(3, "Transfer"),
    WithDraw(4, "WithDraw"),
    ScanPay(5, "ScanPay"),
    TopUp(6, "TopUp"),
    Online(7, "Online"),
    /**
     * Codes are not contiguous because Event1 uses 100, so getEnum(8), which falls between 7 and
     * 100, returns null.
     */
    Event1(100, "Event1");


    //code
    private int code;

    //描述
    private String flag;

    /**
     * 按code构造
     *
     * @param code 编码
     */
    PermissionEnum(int code) {
        List<PermissionEnum> enumList = new ArrayList<>();
        int len = this.values().length;
        for (int i = 0; i < len; i++) {
            if (enumList.get(i).getCode() == code) {
                this.code = enumList.get(i).code;
                this.flag = enumList.get(i).flag;
                return;
            }
        }
        this.code = 0;
        this.flag = "UNKNOW";

    }

    /**
     * 枚举构造函数
     *
     * @param code 编码
     * @param flag 描述
     */
    PermissionEnum(int code, String flag) {
        // Every constant above is built through this constructor, so code and flag come straight
        // from the declaration.
        this.code = code;
        this.flag = flag;
    }

    /**
     * 按描述构造
     *
     * @param flag 描述
     */
    PermissionEnum(String flag) {
        List<PermissionEnum> enumList = new ArrayList<>();
        int len = this.values().length;
        for (int i = 0; i < len; i++) {
            if (enumList.get(i).getFlag().equals(flag)) {
                this.code = enumList.get(i).code;
                this.flag = enumList.get(i).flag;
                return;
            }
        }
        this.code = 0;
        this.flag = "UNKNOW";

    }

    /**
     * 枚举列表
     *
     * @return enumList
     */
    public static List<PermissionEnum> getEnumList() {
        PermissionEnum[] array = PermissionEnum.values();
        // A new list is built on each call, so callers may sort or trim it without affecting other
        // callers or the enum.
        List<PermissionEnum> list = new ArrayList<PermissionEnum>();
        int len = PermissionEnum.values().length;
        for (int i = 0; i < len; i++) {
            list.add(array[i]);
        }
        return list;
    }

    /**
     * 按code获取枚举
     *
     * @param code 编码
     * @return 对应的枚举，找不到时返回null
     */
    public static PermissionEnum getEnum(int code) {
        PermissionEnum[] array = PermissionEnum.values();
        int len = PermissionEnum.values().length;
        for (int i = 0; i < len; i++) {
            // The first match wins; codes are unique here, so for example getEnum(100) returns
            // Event1.
            if (array[i].getCode() == code) {
                return array[i];
            }
        }
        return null;
    }

    /**
     * 按枚举名称获取枚举(不区分大小写)
     *
     * @param desc 枚举名称
     * @return 对应的枚举，找不到时返回null
     */
    public static PermissionEnum getEnum(String desc) {
        PermissionEnum[] array = PermissionEnum.values();
        int len = PermissionEnum.values().length;
        for (int i = 0; i < len; i++) {
            // This compares name(), not flag, with both sides lower-cased, so "topup" and "TOPUP"
            // both give TopUp. A null desc throws NullPointerException from desc.toLowerCase().
            if (array[i].name().toLowerCase().equals(desc.toLowerCase())) {
                return array[i];
            }
        }
        return null;
    }

    //get

    public int getCode() {
        return this.code;
    }

    public String getFlag() {
        return this.flag;
    }
}
