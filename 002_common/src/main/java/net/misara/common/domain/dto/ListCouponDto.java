/*
 * Coupon record with added taken and redeemed counts, Lombok accessors, and serializable.
 */
package net.misara.common.domain.dto;

import java.io.Serializable;

import lombok.Data;
import net.misara.common.model.CouponDO;

@Data
public class ListCouponDto extends CouponDO implements Serializable {

    private Integer takenNum;

    private Integer redeemedNum;
}
