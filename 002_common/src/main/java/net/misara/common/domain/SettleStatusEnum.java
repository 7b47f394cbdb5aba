/*
 * Settlement states with ids 0 to 3, offering an id-keyed map and a lookup that never returns
 * null.
 */
package net.misara.common.domain;

import java.util.HashMap;
import java.util.Map;

public enum SettleStatusEnum {
    Pending(0),
    Completed(1),
    Rejected(2),
    Failed(3);

    private Integer id;

    SettleStatusEnum(Integer id) {
        this.id = id;
    }

    public static Map getEnumMap() {
        SettleStatusEnum[] array = SettleStatusEnum.values();
        // A new map is built per call, so callers may modify it freely.
        Map<Integer, SettleStatusEnum> map = new HashMap<Integer, SettleStatusEnum>();
        int len = SettleStatusEnum.values().length;
        for (int i = 0; i < len; i++) {
            map.put(array[i].id, array[i]);
        }
        return map;
    }

    public static SettleStatusEnum getEnum(Integer id) {
        SettleStatusEnum[] settleStatusEnums = SettleStatusEnum.values();
        if (settleStatusEnums.length > 0) {
            for (SettleStatusEnum statusEnum : settleStatusEnums) {
                if (statusEnum.getId().equals(id)) {
                    return statusEnum;
                }
            }
        }
        // Any id that is not found, including null, falls back to Failed. So getEnum(7) and
        // getEnum(null) both give Failed and cannot be told apart from a real id of 3.
        return Failed;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
