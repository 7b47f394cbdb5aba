/*
 * Request body naming the daigou order to send by its id.
 */
package net.misara.merchant.controller.daigou.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestSendDaigou extends RequestBody {

    private String order_id;

}
