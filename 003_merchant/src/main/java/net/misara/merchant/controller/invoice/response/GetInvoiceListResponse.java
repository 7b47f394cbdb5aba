/*
 * Carries one page of invoices, as InvoiceVO views, back to the caller with the common response
 * fields.
 */
package net.misara.merchant.controller.invoice.response;

import lombok.Data;
import net.misara.common.domain.InvoiceVO;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.ResponseBody;

@Data
public class GetInvoiceListResponse extends ResponseBody {

    private PageResult<InvoiceVO> page;
}
