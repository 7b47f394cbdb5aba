/*
 * Kinds of API log entry: interface call, back URL or frontend.
 */
package net.misara.common.domain;

public enum ApiLogType {
    API_INTERFACE,

    BACK_URL,

    FRONTEND
}
