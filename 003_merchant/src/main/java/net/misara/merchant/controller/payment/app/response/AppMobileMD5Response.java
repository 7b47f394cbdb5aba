/*
 * Lombok-generated response body, extending the shared ResponseBody, carrying currency, avatar,
 * wallet and accepted payment-method fields.
 */
package net.misara.merchant.controller.payment.app.response;

import java.util.List;

import lombok.Data;
import net.misara.common.controller.ResponseBody;

@Data
public class AppMobileMD5Response extends ResponseBody {

    private Integer currency;

    /**
     * 商家头像
     */
    private String avatar;

    /**
     * Lombok drops the is prefix for boolean fields, so the accessors are isIndividual() and
     * setIndividual().
     */
    private boolean isIndividual;

    private String walletName;
    private String walletId;

    public List<String> paymentMethods;

}
