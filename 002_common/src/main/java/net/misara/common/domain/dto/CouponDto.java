/*
 * Coupon record with added taken time and taken flag, Lombok accessors, and serializable.
 */
package net.misara.common.domain.dto;

import java.io.Serializable;

import lombok.Data;
import net.misara.common.model.CouponDO;

@Data
public class CouponDto extends CouponDO implements Serializable {

    private String takenTime;

    private Boolean isTaken;
}
