/*
 * Five risk levels ordered so that the ordinal rises with risk.
 */
package net.misara.merchant.common.domain;

public enum RiskLevelType {

    VERY_LOW, LOW, MEDIUM, HIGH, VERY_HIGH

}
