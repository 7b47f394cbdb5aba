package net.misara.merchant.model;

import lombok.Data;
import net.misara.common.model.EntityBase;
import net.misara.merchant.common.domain.ApiLogStatusType;
import net.misara.merchant.common.domain.ApiLogType;

/**
 * A row of d_api_log (written by the generic insert, read by ApiLogMapper).
 */
@Data
public class ApiLog extends EntityBase {

    private ApiLogType type;
    private ApiLogStatusType status;
    private String orderId;
    private String userId;
    private String walletId;

}
