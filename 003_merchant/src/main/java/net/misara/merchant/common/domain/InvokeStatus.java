/*
 * Two call outcomes, declared so that Fail is ordinal 0 and Success is ordinal 1.
 */
package net.misara.merchant.common.domain;

public enum InvokeStatus {

    Fail,

    Success

}
