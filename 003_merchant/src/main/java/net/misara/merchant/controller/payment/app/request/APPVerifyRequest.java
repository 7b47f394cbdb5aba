/*
 * Lombok @Data request body carrying a payee wallet ID and a verification function value.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class APPVerifyRequest extends RequestBody {

    /**
     * 收款人钱包ID，编号
     */
    private String payeeWalletId;

    /**
     * 验证功能
     */
    private String func;
}
