/*
 * Adds an integer status and the linked virtual good to the inherited voucher fields, with Lombok
 * generating accessors.
 */
package net.misara.merchant.controller.voucher;

import lombok.Data;

import net.misara.common.model.VirtualGoodVoucherDO;
import net.misara.merchant.model.VirtualGoods;

@Data
public class MerchantVoucherResponse extends VirtualGoodVoucherDO {
	private Integer status;
	private VirtualGoods virtualGood;
}
