/*
 * Mutable two-value holder of any two types; @Data derives equals and hashCode from both values.
 */
package net.misara.common.domain;

import lombok.Data;

@Data
public class Pair<T0,T1> {
    private T0 first;
    private T1 second;
}
