/*
 * Administrator entity; Lombok equality also compares the inherited id, created and updated.
 */
package net.misara.common.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Admin extends EntityBase {
    private String email;
    private Integer version;
}
