/*
 * Gives each invocation kind a readable description, and getAllDesc lists every description.
 */
package net.misara.merchant.common.domain;

import java.util.ArrayList;
import java.util.List;

public enum InvokeType {

    API_INTERFACE("API Interface");

    private String desc;

    InvokeType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Builds a new list in declaration order; with the single constant it returns just "API
     * Interface".
     */
    public static List<String> getAllDesc() {
        List<String> result = new ArrayList<>();
        for (InvokeType item : InvokeType.values()) {
            result.add(item.getDesc());
        }
        return result;
    }

}
