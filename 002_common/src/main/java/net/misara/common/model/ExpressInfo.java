package net.misara.common.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Courier tracking answer. code, error and the tracking events (data) come from the provider's
 * JSON; type is set by the caller to the express type that was queried.
 */
@Data
public class ExpressInfo implements Serializable {

    private ExpressType type;

    private Integer code;

    private String error;

    private List<Trace> data;

    /**
     * One tracking event of the parcel: when, and what happened.
     */
    @Data
    public static class Trace implements Serializable {
        private String time;
        private String context;
    }

    public static enum ExpressType {
        FLY(1);

        private final Integer code;

        ExpressType(Integer code) {
            this.code = code;
        }

        public Integer getCode() {
            return code;
        }

        /**
         * Null or an unknown code gives null.
         */
        public static ExpressType GetType(Integer code) {
            for (ExpressType type : ExpressType.values()) {
                if (type.getCode().equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }
}
