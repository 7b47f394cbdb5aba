package net.misara.common.domain;

/**
 * category of d_virtual_goods and d_virtual_goods_order. Tickets, mall goods and insurance
 * (3, 6, 11) are shipped by agents; claw crane goods (7) are sold as tickets too.
 */
public enum VirtualGoodsEnum {
    DIGITAL_CODE(1),
    PRE_COUPON(2),
    TICKET(3),
    MOVIE_VOUCHER(4),
    GIFT_CARD(5),
    MALL(6),
    CLAW_CRANE(7),
    GOOD(8),
    BUYABLE_COUPON(9),
    RED_PACKET(10),
    INSURANCE(11);

    private Integer code;

    VirtualGoodsEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
