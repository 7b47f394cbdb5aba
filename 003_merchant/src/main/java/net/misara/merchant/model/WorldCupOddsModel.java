/*
 * Holds an odds value keyed by activityId and activitySubId, with Lombok-generated accessors and
 * constructors, and @Component marks the class for Spring component scanning.
 */
package net.misara.merchant.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.misara.common.model.EntityBase;

import org.springframework.stereotype.Component;

@Component
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class WorldCupOddsModel extends EntityBase implements Serializable {

    private int activityId;

    private int activitySubId;

    private BigDecimal odds;

    private int rateType;
}
