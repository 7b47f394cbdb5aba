package net.misara.merchant.controller.payment.app.response;

import java.io.Serializable;

import lombok.Data;

/**
 * One entry of a virtual goods order's items JSON.
 */
@Data
public class VirtualGoodItemAndQuantity implements Serializable {

    // virtual goods id
    private Integer itemId;

    private Integer quantity;
}
