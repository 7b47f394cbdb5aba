/*
 * Serializable Lombok data holder carrying only a claw crane code.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppClawCraneDO implements Serializable {
    private String code;
}
