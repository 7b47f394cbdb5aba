/*
 * Lists two entity types, ORGANISATION and USER, as plain enum constants.
 */
package net.misara.common.domain;

public enum LockEntityType {
  ORGANISATION,USER
}
