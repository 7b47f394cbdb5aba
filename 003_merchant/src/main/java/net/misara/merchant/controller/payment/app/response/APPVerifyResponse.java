/*
 * Response body for app payment verification, describing the payee and the currency and payment
 * methods that apply.
 */
package net.misara.merchant.controller.payment.app.response;

import java.util.List;

import lombok.Data;
import net.misara.common.controller.ResponseBody;

/**
 * APP支付验证
 */
@Data
public class APPVerifyResponse extends ResponseBody {

    private Integer currency;

    private String payeeWalletName;

    /**
     * Boxed Boolean, so it can be null when unset, which is distinct from false.
     */
    private Boolean payeeIsIndividual;

    private String payeeAvatar;

    public List<String> paymentMethods;

}
