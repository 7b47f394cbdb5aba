/*
 * Delivery choices, each carrying an Integer code from 0, none, to 3, both supported.
 */
package net.misara.common.domain;

/**
 * 配送方式类型
 *
 */
public enum AppDeliveryMethod {

    NONE(0), // 无

    DELIVERY(1),

    PICK_UP(2),

    DELIVERY_PICK_UP(3); // 两种都支持


    private Integer code ;

    AppDeliveryMethod(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
