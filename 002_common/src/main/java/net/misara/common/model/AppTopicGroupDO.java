/*
 * Holds only a topic group's queue value and enabled flag.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppTopicGroupDO implements Serializable {
    private Integer queue;
    private Boolean enabled;
}
