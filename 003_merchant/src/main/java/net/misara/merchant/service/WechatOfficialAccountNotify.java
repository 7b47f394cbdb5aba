/*
 * Sends a notification about one transaction order and returns nothing.
 */
package net.misara.merchant.service;

import net.misara.common.model.TransactionOrder;

public interface WechatOfficialAccountNotify {
    void notify(TransactionOrder transactionOrder);


}
