/*
 * Three task states: assigned, ignored or completed.
 */
package net.misara.merchant.common.domain;

public enum TaskStatus {

    ASSIGNED, IGNORED, COMPLETED

}
