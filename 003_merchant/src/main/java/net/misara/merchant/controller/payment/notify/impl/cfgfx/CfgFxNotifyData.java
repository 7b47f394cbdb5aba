package net.misara.merchant.controller.payment.notify.impl.cfgfx;

import lombok.Data;

/**
 * Remittance result posted by CFG FX. orderId is the remittance id; status is compared, case
 * ignored, with the success status.
 */
@Data
public class CfgFxNotifyData {

    private String orderId;

    private String status;
}
