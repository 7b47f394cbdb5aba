/*
 * Three permission types with codes 1 to 3, looked up either by code or by case-insensitive name.
 * Both lookups return null when nothing matches.
 */
package net.misara.common.domain;

import java.util.ArrayList;
import java.util.List;

public enum PermissionType {
    SIGN_UP(1),
    REAL_NAME(2),
    BIND_CARD(3);

    private int code;

    PermissionType(int code) {
        this.code = code;
    }

    public static List<PermissionType> getEnumList() {
        PermissionType[] array = PermissionType.values();
        // A new list is built on every call, so changes to it do not reach other callers.
        List<PermissionType> list = new ArrayList<>();
        int len = PermissionType.values().length;
        for (int i = 0; i < len; i++) {
            list.add(array[i]);
        }
        return list;
    }

    public static PermissionType getEnum(int code) {
        PermissionType[] array = PermissionType.values();
        int len = PermissionType.values().length;
        for (int i = 0; i < len; i++) {
            // This compares the code field, so getEnum(2) gives REAL_NAME and getEnum(0) gives
            // null.
            if (array[i].code == code) {
                return array[i];
            }
        }
        return null;
    }
    public static PermissionType getEnum(String desc) {
        PermissionType[] array = PermissionType.values();
        int len = PermissionType.values().length;
        for (int i = 0; i < len; i++) {
            // "bind_card" matches BIND_CARD; a null desc throws NullPointerException.
            if (array[i].name().toLowerCase().equals(desc.toLowerCase())) {
                return array[i];
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
