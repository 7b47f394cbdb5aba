package net.misara.merchant.controller.payment.app.response;

import lombok.Data;
import net.misara.common.controller.ResponseBody;
import net.misara.common.model.TransactionOrder;
import net.misara.common.model.TransactionOrderRedis;

/**
 * Result of a wallet payment that returns the order: the stored order, or for gateways that pay
 * outside the app the pending order and its redirect url.
 */
@Data
public class WalletToWalletWithOrderResponse extends ResponseBody {

    private TransactionOrder order;

    private TransactionOrderRedis orderRedis;

    private String url;
}
