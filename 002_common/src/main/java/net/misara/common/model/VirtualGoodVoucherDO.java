/*
 * Holds one voucher record that ties an inventory entry, virtual good and batch to the order and
 * user it was issued to. Lombok generates the accessors, equals, hashCode, toString and both
 * constructors.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VirtualGoodVoucherDO {

    private int id;

    private int inventoryId;

    private int virtualGoodId;

    private int batchId;

    private String barcode;

    /**
     * Dates are plain strings here, so this class never parses or checks their format.
     */
    private String validTo;

    private String pin;

    private String virtualGoodOrderId;

    private String userId;

    private String downloadUrl;

    private String purchaseDate;

    private String redeemCode;

    private String redemptionDate;

    private String modifyDate;

    /**
     * The no-argument constructor leaves this false.
     */
    private boolean deleted;
}
