/*
 * Three task states, ASSIGNED, IGNORED and COMPLETED, with no fields.
 */
package net.misara.common.domain;

public enum TaskStatus {
    ASSIGNED,
    IGNORED,
    COMPLETED
}
