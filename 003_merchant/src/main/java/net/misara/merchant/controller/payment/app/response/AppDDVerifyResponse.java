/*
 * Result of a direct-debit verification: the amount as money and the id of the order it belongs
 * to.
 */
package net.misara.merchant.controller.payment.app.response;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.controller.ResponseBody;

@Data
public class AppDDVerifyResponse extends ResponseBody {

    private BigDecimal money;

    private String orderID;
}
