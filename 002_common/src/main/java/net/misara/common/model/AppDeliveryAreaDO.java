/*
 * Delivery area with its id, name, nameCn and the id of its parent.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppDeliveryAreaDO implements Serializable {
    private Integer id;
    private String name;
    private String nameCn;
    private Integer parentId;
}
