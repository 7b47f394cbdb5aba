/*
 * Serializable Lombok data holder for one business's opening and closing times on one day, with a
 * holiday-closure flag and a time zone.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BusinessOpeningHourDO implements Serializable {

    private int id;

    private int businessId;

    /**
     * Boxed, so it may be null, unlike the primitive ids and status, which default to zero.
     */
    private Integer day;

    private String week; // day of the week

    private String openTime;

    private String closeTime;

    private int status;

    private boolean closedOnHoliday;

    private String timeZone;
}
