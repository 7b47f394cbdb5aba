/*
 * Holds only preAmount and CouponDO's three discount fields, without type or any fee.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

@Data
public class CouponValidDO implements Serializable {
    private BigDecimal preAmount;
    private BigDecimal discount;
    private BigDecimal discountRate;
    private BigDecimal maxDiscount;
}
