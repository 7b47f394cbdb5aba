/*
 * A ResponseBody wrapping one PageResult of TransactionOrderVOForList entries, with
 * Lombok-generated accessors.
 */
package net.misara.merchant.controller.transaction.responsebody;

import lombok.Data;
import net.misara.common.util.PageResult;
import net.misara.merchant.common.domain.TransactionOrderVOForList;
import net.misara.merchant.controller.ResponseBody;

@Data
public class TransListResponseBody extends ResponseBody {

    private PageResult<TransactionOrderVOForList> page;
}
