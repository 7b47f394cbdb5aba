/*
 * Holds one activity record with its dates, settlement state, and host and visitor names and
 * scores, as a plain Lombok-generated bean with accessors, builder and value equality, also
 * registered as a Spring component.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import net.misara.common.model.EntityBase;

import org.springframework.stereotype.Component;

@Getter
@Builder
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Component
public class ActivityModel extends EntityBase implements Serializable {

    public int activityId;
    public int subId;
    public int enabled;
    /**
     * Dates stay plain strings; nothing here parses or checks their format.
     */
    public String startDate;
    public String endDate;
    public String subName;
    public int resultType;
    public int settled;
    private String settleTime;
    public String comments;
    public String hostName;
    public String visitorName;
    public int hostScore;
    public int visitorScore;
}
