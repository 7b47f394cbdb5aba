/*
 * Response body that adds a virtual goods order status and the PIN credentials to the fields
 * inherited from ResponseBody.
 */
package net.misara.merchant.controller.goods.response;

import lombok.Data;
import net.misara.common.domain.VirtualGoodsOrderStatus;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.goods.scheme.PinCredentials;

@Data
public class DigitalCodeQueryResponse extends ResponseBody {

    private VirtualGoodsOrderStatus status;

    private PinCredentials pinCredentials;

}
