/*
 * Parameter names; six of them appear as ${...} placeholders in the TaskTypeCode templates.
 */
package net.misara.common.domain;

public enum TaskParamName {
    USER_ID, ORG_ID, BANK_ACCOUNT_NAME, BANK_ACCOUNT_NUMBER, BANK_ACCOUNT_CURRENCY, BANK_NAME, PAYMENT_GATEWAY_NAME, GENERIC_MESSAGE;
}
