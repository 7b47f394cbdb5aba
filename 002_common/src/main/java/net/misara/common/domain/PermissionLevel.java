/*
 * Ranks staff roles from ADMIN at code 0 to SALES at code 4. Constants are looked up by position
 * or by case-insensitive name, and the flag is the lower-cased name.
 */
package net.misara.common.domain;

import java.util.ArrayList;
import java.util.List;

public enum PermissionLevel {
    ADMIN(0),
    MANAGER(1),
    DEVELOPER(2),
    ACCOUNTANT(3),
    SALES(4);

    //code
    private int code;
    /**
     * 枚举构造函数
     *
     * @param code 编码
     */
    PermissionLevel(int code) {
        this.code = code;
    }

    /**
     * 枚举列表
     *
     * @return enumList
     */
    public static List<PermissionLevel> getEnumList() {
        PermissionLevel[] array = PermissionLevel.values();
        // A fresh list is built on each call and owned by the caller.
        List<PermissionLevel> list = new ArrayList<PermissionLevel>();
        int len = PermissionLevel.values().length;
        for (int i = 0; i < len; i++) {
            list.add(array[i]);
        }
        return list;
    }

    /**
     * 按序号获取枚举
     *
     * @param code 序号
     * @return 对应的枚举，找不到时返回null
     */
    public static PermissionLevel getEnum(int code) {
        PermissionLevel[] array = PermissionLevel.values();
        int len = PermissionLevel.values().length;
        for (int i = 0; i < len; i++) {
            // This matches on array position, not on the code field. The two agree because codes
            // run 0 to 4 in declaration order, so reordering the constants changes what each
            // number returns. For example, getEnum(3) gives ACCOUNTANT, while 5 or -1 gives null.
            if (i == code) {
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
    public static PermissionLevel getEnum(String desc) {
        PermissionLevel[] array = PermissionLevel.values();
        int len = PermissionLevel.values().length;
        for (int i = 0; i < len; i++) {
            // The name is compared ignoring case, so "sales" gives SALES. A null desc throws
            // NullPointerException.
            if (array[i].name().toLowerCase().equals(desc.toLowerCase())) {
                return array[i];
            }
        }
        return null;
    }

    /**
     * 小写的枚举名称
     *
     * @return flag
     */
    public String getFlag() {
        // MANAGER yields "manager", which getEnum(String) maps back to MANAGER.
        return this.name().toLowerCase();
    }
}
