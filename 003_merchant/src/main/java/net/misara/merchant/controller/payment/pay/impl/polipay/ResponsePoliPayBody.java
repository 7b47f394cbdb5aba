/*
 * Receives PoliPay's reply to the order request, parsed by Gson in PoliPayment. Success reports
 * the outcome, and NavigateURL is exposed to payment callers through getUrl.
 */
package net.misara.merchant.controller.payment.pay.impl.polipay;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;

@Data
public class ResponsePoliPayBody extends ResponseBody implements IUnifiedOrderResponse {

    /**
     * A boxed Boolean stays null when the reply lacks the key. PoliPayment sets it to false
     * explicitly when no reply could be read.
     */
    private Boolean Success;

    private String NavigateURL;

    /**
     * Like the other fields, it is filled only when the reply contains a key with exactly this
     * name.
     */
    private Integer ErrorCode;

    private String ErrorMessage;

    private String TransactionRefNo;

    @Override
    public Object getResponse() {
        return null;
    }

    @Override
    public String getQrCodeUrl() {
        return null;
    }

    @Override
    public String getQrCode() {
        return null;
    }

    /**
     * Of the interface methods overridden here, only getUrl returns data; the others return null.
     */
    @Override
    public String getUrl() {
        return NavigateURL;
    }

    @Override
    public String getTradeType() {
        return null;
    }

    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        return null;
    }

}
