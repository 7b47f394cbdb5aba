/*
 * Response body carrying only the order_id of a daigou order.
 */
package net.misara.merchant.controller.daigou.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class CResponseDaigou extends ResponseBody {

    String order_id;
}
