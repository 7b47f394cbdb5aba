/*
 * Serializable record tying a pre-coupon id to a virtual goods order and wallet, with a quantity
 * and create and modify timestamps; Lombok @Data adds getters, equals, hashCode and toString, and
 * @Builder adds a builder whose arguments follow field declaration order.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PreCouponUsedDO implements Serializable {

    private Integer id;

    private String preCouponId;

    private String virtualGoodsOrderId;

    private Integer quantity;

    /**
     * Lombok generates no setter where a method of the same name is already written, so these
     * hand-written setters are the ones used.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public void setPreCouponId(String preCouponId) {
        this.preCouponId = preCouponId;
    }

    public void setVirtualGoodsOrderId(String virtualGoodsOrderId) {
        this.virtualGoodsOrderId = virtualGoodsOrderId;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setModifyDate(Timestamp modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    private Timestamp modifyDate;

    private Timestamp createDate;

    private String walletId;

}
