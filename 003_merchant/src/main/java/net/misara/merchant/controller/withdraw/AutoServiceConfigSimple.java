/*
 * Lombok data holder pairing a currency id with a trigger time and its time zone.
 */
package net.misara.merchant.controller.withdraw;

import lombok.Data;

@Data
public class AutoServiceConfigSimple {

    private Integer currency;

    private String triggerTime;

    private String triggerTimeZone;
}
