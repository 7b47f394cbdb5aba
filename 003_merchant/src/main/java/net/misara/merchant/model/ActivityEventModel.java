/*
 * Serializable activity-event record marked as a Spring component, so the container can create it
 * as a bean. Its fields are public and also get Lombok accessors.
 */
package net.misara.merchant.model;

import java.io.Serializable;
import java.math.BigDecimal;

import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Component
public class ActivityEventModel implements Serializable {

	public int activityId;

	public int eventId;

	public int enabled;

	public BigDecimal point;

	
}
