/*
 * Three log source kinds: interface calls, back URLs and frontend.
 */
package net.misara.merchant.common.domain;

public enum ApiLogType {

    API_INTERFACE,

    BACK_URL,

    FRONTEND

}
