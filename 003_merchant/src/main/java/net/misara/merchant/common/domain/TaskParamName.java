/*
 * Parameter names; all but USER_ID match ${...} placeholders in the TaskTypeCode templates.
 */
package net.misara.merchant.common.domain;

public enum TaskParamName {

    USER_ID,

    ORG_ID,

    BANK_ACCOUNT_NAME,

    BANK_ACCOUNT_NUMBER,

    BANK_ACCOUNT_CURRENCY,

    BANK_NAME,

    PAYMENT_GATEWAY_NAME,

    GENERIC_MESSAGE

}
