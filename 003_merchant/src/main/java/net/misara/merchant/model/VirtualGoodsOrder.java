package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_virtual_goods_order. items and snapshot are JSON text; dates are
 * "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class VirtualGoodsOrder {

    private String id;
    private Integer itemId;
    private Integer quantity;
    private String items;
    private String userId;
    private Integer status;
    private String info;
    private String snapshot;
    private Integer category;
    private BigDecimal shippingFee;
    private String txnId;
    private String outTradeNo;
    private String createDate;
    private String modifyDate;

}
