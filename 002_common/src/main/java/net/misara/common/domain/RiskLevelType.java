/*
 * Five risk levels declared from lowest to highest, so ordinal and compareTo follow that order.
 */
package net.misara.common.domain;

public enum RiskLevelType {
    VERY_LOW, LOW, MEDIUM, HIGH, VERY_HIGH;

}
