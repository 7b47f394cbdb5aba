/*
 * Lists the states of a virtual goods order, each bound to a fixed integer code. getEnum maps a
 * stored code back to its constant by scanning every value in declaration order.
 */
package net.misara.common.domain;

public enum VirtualGoodsOrderStatus {
    /**
     * 值类型不要在枚举中进行变化
     */
    CREATED(0),
    SUCCESS(1),
    FAILED(2),
    USED(3),

    TICKET_CONFIRMING(4),
    TICKET_CONFIRMED(5),
    TICKET_FAILED(6),

    USING(7),
    ARCHIVED_USED(8),
    ARCHIVED_EXPIRED(9),
    TIME_OUT(10),
    CANCEL(11),
    LOCKED(12),
    ;

    private Integer code;


    VirtualGoodsOrderStatus(Integer code) {
        this.code = code;
    }


    public Integer getCode() {
        return code;
    }


    /**
     * Uses equals, so a null code or any code outside 0 to 12 returns null rather than throwing.
     */
    public static VirtualGoodsOrderStatus getEnum(Integer code) {
        VirtualGoodsOrderStatus[] statuss = values();
        for (VirtualGoodsOrderStatus s : statuss) {
            if (s.getCode().equals(code)) {
                return s;
            }
        }
        return null;
    }

}
