/*
 * Plain data holder for an area record; Lombok generates accessors, equals, hashCode, toString, a
 * builder and both constructors.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AppAreaDO
 *
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AppAreaDO {

    private int id;
    private String areaName;
    private String areaNameCn;
    private int areaLevel;
    private int parentId;
}
