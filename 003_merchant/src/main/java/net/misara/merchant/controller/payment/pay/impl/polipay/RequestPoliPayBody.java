/*
 * Holds the JSON body that PoliPayment sends to PoliPay. Lombok generates its accessors, and
 * getRequestPayData fills the amount, currency, references and result URLs.
 */
package net.misara.merchant.controller.payment.pay.impl.polipay;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

@Data
public class RequestPoliPayBody implements IRequestPayData {

    /**
     * Field names are capitalised because the default Gson used in PoliPayment writes each field
     * under its exact Java name, so these names become the JSON keys.
     */
    private BigDecimal Amount;

    private String CurrencyCode;

    private String MerchantReference;

    private String MerchantReferenceFormat;

    private String MerchantData;

    private String MerchantHomepageURL;

    private String SuccessURL;

    private String FailureURL;

    private String CancellationURL;

    private String NotificationURL;

    private Integer Timeout;

    private String SelectedFICode;

    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        return null;
    }

    @Override
    public String SignKeyName() {
        return null;
    }
}
