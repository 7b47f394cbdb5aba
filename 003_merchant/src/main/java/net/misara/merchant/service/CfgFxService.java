package net.misara.merchant.service;

import net.misara.merchant.controller.payment.notify.impl.cfgfx.CfgFxNotifyData;

public interface CfgFxService {

    boolean createOrder(final String orderId, final String apiType);

    boolean updateKyc(final String agentCode);

    /**
     * Shares createOrder's signature, so callers can switch between them freely.
     */
    boolean createOrderAsync(final String orderId, final String apiType);

    void notify(final CfgFxNotifyData notifyData);
}
