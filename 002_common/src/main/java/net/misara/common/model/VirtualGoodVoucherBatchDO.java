/*
 * Lombok data holder for a voucher batch; validTo and created stay plain strings, so no date
 * parsing happens here.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VirtualGoodVoucherBatchDO {

    private int id;

    private int adminUserId;

    private int inventoryId;

    private String validTo;

    private int total;

    private String created;

}
