/*
 * Contract for creating an order from a transaction id and remittance id, updating KYC by user id,
 * and handling CfgFx notify data.
 */
package net.misara.merchant.service;

import net.misara.merchant.controller.payment.notify.impl.cfgfx.CfgFxNotifyData;

public interface CfgFxService {

    boolean createOrder(final String txnId, final String remittanceId);

    boolean updateKyc(final String userId);

    boolean createOrderAsync(final String txnId, final String remittanceId);

    void notify(final CfgFxNotifyData notifyData);
}
