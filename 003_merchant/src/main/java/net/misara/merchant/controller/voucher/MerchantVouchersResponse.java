/*
 * Wraps one page of merchant voucher entries in the shared response body, with Lombok supplying
 * accessors, a builder and both constructors.
 */
package net.misara.merchant.controller.voucher;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.misara.common.util.PageResult;
import net.misara.merchant.controller.ResponseBody;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MerchantVouchersResponse extends ResponseBody {
	private PageResult<MerchantVoucherResponse> vouchers;
}
