/*
 * Lists five entity names, USER through TASK, as plain enum constants.
 */
package net.misara.common.domain;

public enum LockEntityName {
  USER, ORGANISATION,PAYMENT,ADMIN,TASK
}
