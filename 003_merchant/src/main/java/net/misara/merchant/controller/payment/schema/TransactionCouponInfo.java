/*
 * Bundles the result of applying coupons to a transaction: a result code, the merchant and qdd
 * coupons each paired with its take record, and the amount actually paid. Lombok supplies
 * accessors, both constructors, a builder and toString.
 */
package net.misara.merchant.controller.payment.schema;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.misara.common.domain.ResCode;
import net.misara.common.model.AppCouponDO;
import net.misara.common.model.AppCouponTakeDO;

/**
 * 交易优惠券信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class TransactionCouponInfo {

    //错误码
    private ResCode code;

    //商户抵用券
    private AppCouponDO merchantCoupon;
    private AppCouponTakeDO merchantCouponTake;

    //qdd抵用券
    private AppCouponDO qddCoupon;
    private AppCouponTakeDO qddCouponTake;

    //实际支付金额
    private BigDecimal payAmount;

}
