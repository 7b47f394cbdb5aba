/*
 * Share entry: type and itemId as text, plus an enabled flag.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppShareDataDO implements Serializable {
    private Integer id;
    private String type;
    private String itemId;
    private Boolean enabled;
}
