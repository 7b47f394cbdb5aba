/*
 * Request body for changing the daigou order named by order_id, with delete and manual_paid flags;
 * it reuses the create request's parcel type.
 */
package net.misara.merchant.controller.daigou.request;

import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestModifyDaigou extends RequestBody {

    private String order_id;
    private String cny_amount;
    private List<CRequestCreateDaigou.ExpressOrder> express;
    private String reference;
    private Boolean delete;
    private Boolean manual_paid;
    private String payer;

}
