/*
 * Response body carrying one total as a BigDecimal, so decimal precision stays exact.
 */
package net.misara.merchant.controller.onboard.responsebody;

import java.math.BigDecimal;

import net.misara.merchant.controller.ResponseBody;

public class CResponseTotalAmount extends ResponseBody {

    public BigDecimal totalAmount;
}
