/*
 * A mutable point-entry record that extends EntityBase. Lombok @Data generates equals, hashCode
 * and toString over these fields only, because by default it does not call the superclass
 * versions.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.model.EntityBase;

@Data
public class PointDetailModel extends EntityBase {

    private int        org_id;
    private BigDecimal point;
    private int        eventId;
    private int        activityId;
    private int        activitySubId;
    private String     comments;

}
