/*
 * Valid coupon record with a transaction's original amount and a coupon service fee added, Lombok
 * accessors, and serializable.
 */
package net.misara.common.domain.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.model.CouponValidDO;

/**
 * 优惠券的抵消
 */
@Data
public class TxnCouponDto extends CouponValidDO implements Serializable {

    private BigDecimal txnOriginalAmount;

    private BigDecimal txnCouponServiceFee;

}
