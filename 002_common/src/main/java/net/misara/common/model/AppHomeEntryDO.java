/*
 * Serializable holder for one entry's display and gating values; Lombok generates accessors,
 * equals/hashCode, both constructors and a builder.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AppHomeEntryDO implements Serializable {

    private int id;
    private String title;
    private String icon;
    private String action;
    /**
     * Both version bounds are plain strings, and this class never compares them.
     */
    private String versionFrom;
    private String versionTo;
    private int level;
    private int queue;
    private boolean enabled;
    private String createdOn;
    private String modifiedOn;
}
