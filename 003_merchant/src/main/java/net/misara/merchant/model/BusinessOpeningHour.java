/*
 * Lombok-generated data holder for one opening-hours row, linked to a business through businessId.
 */
package net.misara.merchant.model;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessOpeningHour implements Serializable {
    /**
     * Primitive fields default to 0 or false, so an unset value is never null.
     */
    private int id;
    private int businessId;
    private int day;
    private String openTime;
    private String closeTime;
    private int status;
    private boolean closedOnHoliday;
}
