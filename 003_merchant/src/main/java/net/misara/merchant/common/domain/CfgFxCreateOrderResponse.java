package net.misara.merchant.common.domain;

import lombok.Data;

/**
 * Reply of the CFG FX create-order call.
 */
@Data
public class CfgFxCreateOrderResponse {

    private String status;
    private String notes;
    private String message;
    private Integer cfgOrderId;

}
