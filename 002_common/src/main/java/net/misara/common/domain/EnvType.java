/*
 * Names two environment kinds, DEV and LOCAL, as plain enum constants.
 */
package net.misara.common.domain;

public enum EnvType {
    DEV,
    LOCAL,
}
