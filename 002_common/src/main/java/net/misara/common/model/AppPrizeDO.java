/*
 * Serializable Lombok data class for one prize of a raffle, with its value, rate, queue and
 * display flags.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_app_prizes. Dates are UTC "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class AppPrizeDO implements Serializable {
    /**
     * Primitive int, so an unset id reads as 0 rather than null.
     */
    private int id;
    private Integer raffleId;
    private Integer type;
    private String title;
    private String imageUrl;
    private BigDecimal value;
    private String sponsor;
    private String conditions;
    private BigDecimal rate;
    private Integer queue;
    private Integer displayInRafflePrizes;
    private Boolean enabled;
    private String startDate;
    private String endDate;
}
