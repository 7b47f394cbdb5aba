/*
 * Links an inventory id to a virtual good id.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class VirtualGoodVoucherInventoryDO implements Serializable {
    private Integer inventoryId;
    private Integer virtualGoodId;
}
