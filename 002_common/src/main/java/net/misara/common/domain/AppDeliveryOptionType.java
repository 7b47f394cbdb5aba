/*
 * Delivery option bases stored as Integer codes 0 to 2 and read back through getCode.
 */
package net.misara.common.domain;

/**
 * 配送方式类型
 *
 */
public enum AppDeliveryOptionType {

    NONE(0), // 无

    WEIGHT(1), // 重量

    DISTANCE(2); // 距离

    private Integer code ;

    AppDeliveryOptionType(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
