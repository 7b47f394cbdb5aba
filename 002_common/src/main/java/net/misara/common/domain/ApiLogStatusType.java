/*
 * Outcome recorded for an API log entry: success or failure.
 */
package net.misara.common.domain;

public enum ApiLogStatusType {
    SUCCESS,

    FAIL
}
