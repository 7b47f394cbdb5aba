/*
 * A topic belonging to the group in groupId, with its type, queue and enabled flag.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppTopicDO implements Serializable {
    private Integer id;
    private Integer groupId;
    private Integer type;
    private Integer queue;
    private Boolean enabled;
}
