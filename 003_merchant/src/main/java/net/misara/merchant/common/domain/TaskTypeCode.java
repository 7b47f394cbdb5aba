/*
 * Pairs each task type with a message template. Five templates use ${NAME} placeholders named
 * after TaskParamName constants, the two verify types use a %s slot, and the three limit-change
 * types are fixed text.
 */
package net.misara.merchant.common.domain;

public enum TaskTypeCode {

    ACTIVATE_MERCHANT("Merchant ${ORG_ID} was activated"),

    GATEWAY_ENABLE("Payment gateway ${PAYMENT_GATEWAY_NAME} was enabled for merchant ${ORG_ID}"),

    NEW_BANK_ACCOUNT(
            "Merchant ${ORG_ID} added a new bank account. ${BANK_ACCOUNT_CURRENCY} ${BANK_ACCOUNT_NAME} ${BANK_ACCOUNT_NUMBER} ${BANK_NAME}."),

    DOC_EXPIRED("Document expired for merchant ${ORG_ID}"),

    /**
     * Suited to String.format rather than ${} substitution, so formatting it with "INV1" gives
     * "Verify invoice INV1".
     */
    VERIFY_INVOICE("Verify invoice %s"),

    VERIFY_WITHDRAW("Verify withdraw %s"),

    TRANSACTION_AMOUNT_LIMIT("Check the transaction amount limit change"),

    PER_DAY_AMOUNT_LIMIT("Check the per day amount limit change"),

    TRANSACTION_AMOUNT_CURRENCY_LIMIT("Check the transaction amount currency limit change"),

    GENERIC("${GENERIC_MESSAGE}")

    ;

    private String desc;

    TaskTypeCode(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

}
