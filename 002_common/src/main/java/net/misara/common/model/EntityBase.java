package net.misara.common.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Base of the entities that BaseMapper and CRUDProvider store. CRUDProvider writes created and
 * updated with the subclass fields and uses id as the row key.
 */
@Data
public class EntityBase implements Serializable {
    private Integer id;
    private Date created;
    private Date updated;
}
