/*
 * Carries one page of invoice drafts, as InvoiceDraftVO views, back to the caller with the common
 * response fields.
 */
package net.misara.merchant.controller.invoice.response;

import lombok.Data;
import net.misara.common.domain.InvoiceDraftVO;
import net.misara.common.util.PageResult;
import net.misara.merchant.controller.ResponseBody;

@Data
public class GetInvoiceDraftListResponse extends ResponseBody {

    private PageResult<InvoiceDraftVO> page;
}
