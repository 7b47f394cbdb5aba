package net.misara.common.domain;

/**
 * Kind of a promoted item. The code is the category of the virtual good behind it, so
 * PRE_COUPON matches VirtualGoodsEnum.PRE_COUPON.
 */
public enum AppPromoItemType {
    PRE_COUPON(2);

    private Integer code;

    AppPromoItemType(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
