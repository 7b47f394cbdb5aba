/*
 * Pairs each response code of a UPI QR code API with its message text, and finds the constant that
 * matches a given code string.
 */
package net.misara.common.domain;

public enum UpiQrCodeApiResponseCode {
    /**
     * The codes are two-character strings, mostly digits but ending with A0, so they must be
     * compared as strings: "0" does not match "00".
     */
    APPROVED("00", "Approved"),
    REFER_TO_CARD_ISSUER("01", "Please refer to the card Issuer"),
    INVALID_MERCHANT("03", "Invalid Merchant"),
    TRANSACTION_PENDING("04", "Pending. Transaction result is unknown. Please check later."),
    CARDHOLDER_VERIFICATION_FAILURE("05", "Cardholder verification fails."),
    INVALID_TRANSACTION("12", "Invalid transaction"),
    INVALID_AMOUNT("13", "Invalid amount"),
    INVALID_CARD_NUMBER("14", "Invalid card number"),
    NO_SUCH_ISSUER("15", "No such issuer"),
    DUPLICATED_EXPIRED_QRC("20", "Duplicated QRC transaction and expired QRC"),
    CARD_STATUS_ERROR("21", "Card status error"),
    UNABLE_TO_LOCATE_ORIGINAL_TRANSACTION("25", "Unable to locate the original transaction"),
    MESSAGE_FORMAT_ERROR("30", "Message format error"),
    FRAUD_CARD("34", "Fraud card"),
    TRANSACTION_NOT_SUPPORTED("40", "The transaction is not supported by the issuer. Cross-border QRC transaction is not applicable for the card"),
    LOST_CARD("41", "Lost card"),
    STOLEN_CARD("43", "Stolen card"),
    INSUFFICIENT_BALANCE("51", "Insufficient balance"),
    EXPIRED_CARD("54", "Expired card."),
    USER_PIN_INVALID("55", "User input invalid PIN or didn't input PIN"),
    TRANSACTION_NOT_PERMITTED_FOR_CARD("57", "Transaction not permitted to cardholder or QRC transaction is not applicable for the card"),
    TRANSACTION_AMOUNT_EXCEEDED("61", "The transaction amount exceeds issuer\u2019s limit on cross border QRC transaction limit"),
    RESTRICTED_TRANSACTION("62", "Restricted transaction"),
    SYSTEM_IN_CUT_OFF("90", "The system is in cut-off."),
    ISSUER_SYSTEM_ERROR("91", "Issuer system error"),
    NETWORK_ERROR("92", "Network error"),
    DUPLICATED_TRANSACTION("94", "Duplicated transaction"),
    UNION_PAY_SYSTEM_ERROR("96", "UnionPay system error"),
    TIMEOUT("98", "Timeout"),
    SIGNATURE_VERIFICATION_FAILED("A0", "Signature verification fails."),;

    private String code;
    private String message;

    /**
     * Fills the fields through the public setters, which can still be called later. Each enum
     * constant is a single shared instance, so setCode or setMessage changes that constant for
     * every user in the process.
     */
    private UpiQrCodeApiResponseCode(String code, String message) {
        setCode(code);
        setMessage(message);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument exactly, case included, so "a0" finds nothing. An unknown code gives null. The code
     * must be non-null, because equals is called on it.
     */
    public static UpiQrCodeApiResponseCode getUpiQrCodeApiResponseCode(String code) {
        UpiQrCodeApiResponseCode[] types = UpiQrCodeApiResponseCode.values();

        for (UpiQrCodeApiResponseCode responseCode : types) {
            if (code.equals(responseCode.getCode())) {
                return responseCode;
            }
        }

        return null;
    }
}
