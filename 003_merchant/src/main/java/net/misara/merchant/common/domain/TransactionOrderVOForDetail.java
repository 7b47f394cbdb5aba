/*
 * Extends the transaction order model with extra detail fields: user, wallet and bank details,
 * reference, refund amount, coupon figures and create and modify times. Lombok @Data generates the
 * getters, setters, equals, hashCode and toString.
 */
package net.misara.merchant.common.domain;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.model.TransactionOrder;

@Data
public class TransactionOrderVOForDetail extends TransactionOrder {

    private String userName;
    private String walletName;
    private String bankAccount;
    private String reference;
    private BigDecimal refundAmount;
    private String preCouponOrderId;
    private Boolean preCouponUsed;
    private BigDecimal originalAmount;
    private BigDecimal couponServiceFee;
    private BigDecimal couponDiscount;
    private BigDecimal couponDiscountRate;
    private BigDecimal couponMaxDiscount;
    private Boolean couponUsed;
    private Long createTime;
    private Long modifyTime;

}
