/*
 * Stores, reads and deletes a transaction order in a key-value store under a nonce; each method
 * first turns the nonce into a store key through the key module, and the order is kept as JSON
 * text.
 */
package net.misara.merchant.controller.payment.util;

import net.misara.common.model.TransactionOrderRedis;
import net.misara.common.util.JsonUtil;
import net.misara.merchant.service.INoSqlKeyModule;
import net.misara.merchant.service.INoSqlModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TransactionNosql {

    @Autowired
    private INoSqlModule noSqlModule;

    @Autowired
    private INoSqlKeyModule noSqlKeyModule;

    public boolean setTransactionInfo(String nonce, TransactionOrderRedis transactionOrder) {
        String key = noSqlKeyModule.getTransactionKey(nonce);
        return noSqlModule.setValue(key, JsonUtil.toJson(transactionOrder));
    }

    public TransactionOrderRedis getTransactionInfo(String nonce) {
        String key = noSqlKeyModule.getTransactionKey(nonce);
        // Parses the stored JSON back into an order; a missing key's result depends on what the
        // store and JsonUtil return for it.
        return JsonUtil.fromJson(noSqlModule.getValue(key), TransactionOrderRedis.class);
    }

    public boolean deleteTransactionInfo(String nonce) {
        String key = noSqlKeyModule.getTransactionKey(nonce);
        return noSqlModule.delKey(key);
    }

}
