/*
 * Lists four gateway outcome states, including UNKNOW for undetermined results.
 */
package net.misara.common.payment.domain;

public enum GatewayResultStatus {
    SUCCESS, FAIL, EXCEPTION, UNKNOW;
}
