package net.misara.merchant.controller.remittance.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

/**
 * One page of a user's remittances, newest first. Paging continues below lastId.
 */
@Data
public class RemittanceListRequest extends RequestBody {

    // id of the last remittance already shown; null for the first page
    private String lastId;

    private Integer pageSize;

    @Override
    public boolean checkData() {
        return pageSize != null && pageSize > 0;
    }
}
