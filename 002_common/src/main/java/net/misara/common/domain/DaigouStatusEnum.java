/*
 * Defines four statuses with numeric codes 0 to 3 and lowercase descriptions, and builds a
 * code-to-description map of them all.
 */
package net.misara.common.domain;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum  DaigouStatusEnum {

    CREATED(0, "created"),

    PENDING(1, "pending"),

    PAID(2, "paid"),

    CANCELED(3, "canceled");

    private Integer code;
    private String desc;

    DaigouStatusEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The constants are shared singletons, so this changes the code seen by every caller and by
     * every later getAllStatus map.
     */
    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * Builds a fresh HashMap on each call; if two constants ever held the same code, the later one
     * in declaration order would overwrite the earlier entry.
     */
    public static Map<Integer, String> getAllStatus() {
        Map<Integer, String> result  = new HashMap<>();
        for(DaigouStatusEnum item: Arrays.asList(DaigouStatusEnum.values())){
            result.put(item.getCode(), item.getDesc());
        }
        return result;
    }
}
