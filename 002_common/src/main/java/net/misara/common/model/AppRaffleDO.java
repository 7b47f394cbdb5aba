package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_app_raffles. Dates are UTC "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class AppRaffleDO implements Serializable {
    private int id;
    private String title;
    private BigDecimal minAmount;
    private String startDate;
    private String endDate;
    private Boolean enabled;
}
