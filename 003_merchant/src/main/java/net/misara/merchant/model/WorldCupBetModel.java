/*
 * Holds one bet record; Lombok supplies a builder, both constructors and accessors, and @Component
 * marks the class for Spring component scanning.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.misara.common.model.EntityBase;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Data
@NoArgsConstructor
@Builder
@ToString
public class WorldCupBetModel extends EntityBase {

    public BigDecimal point;

    public int activityId;

    public int activitySubId;

    public float rate;

    public String betTime;

    public int betType;

    public int orgId;

    public int settled;
}
