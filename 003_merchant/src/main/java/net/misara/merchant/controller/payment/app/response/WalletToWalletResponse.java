package net.misara.merchant.controller.payment.app.response;

import lombok.Data;
import net.misara.common.controller.ResponseBody;

/**
 * Result of a payment from one wallet to another.
 */
@Data
public class WalletToWalletResponse extends ResponseBody {

    private String transactionId;

    // redirect url, for gateways that pay outside the app
    private String url;
}
