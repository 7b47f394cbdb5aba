package net.misara.common.domain;

/**
 * host_type of a payment request, sent as text. "1" means the merchant hosts the payment page.
 */
public enum PaymentHostedType {
    MISARA_HOSTED("0"),
    MERCHANT_HOSTED("1");

    private String code;

    PaymentHostedType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
