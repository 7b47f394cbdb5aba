/*
 * Two outcome constants, SUCCESS then FAIL, with ordinals 0 and 1.
 */
package net.misara.merchant.common.domain;

public enum ApiLogStatusType {

    SUCCESS,

    FAIL

}
