/*
 * Holds one row of the merchant transaction list with no logic of its own. Lombok's @Data
 * generates getters, setters, equals, hashCode and toString from the fields, and every field uses
 * a boxed or reference type, so any value may be null.
 */
package net.misara.merchant.common.domain;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.VerifyStatus;

/**
 * One row of the merchant's transaction list. Times are UTC epoch milliseconds.
 */
@Data
public class TransactionOrderVOForList {

    private String orderId;
    private String nonce;
    private String type;
    private String paymentMethod;
    /**
     * BigDecimal keeps money exact, but its equals, which the generated equals uses, also compares
     * scale, so 2.0 and 2.00 differ. Compare amounts with compareTo.
     */
    private BigDecimal amount;
    private BigDecimal amountCNY;
    private String productType;
    private String currency;
    private BigDecimal payAmount;
    private String payCurrency;
    private String payerId;
    private Integer organisationId;
    private Integer payOrgId;
    private String userId;
    private TransactionStatus status;
    private VerifyStatus verifyStatus;
    private Integer gateway;
    private String customerOrderId;
    private String ip;
    private String productName;
    private String returnUrl;
    private String callbackUrl;
    private String presentQr;
    private String accountCode;
    private BigDecimal gatewayFee;
    private BigDecimal gatewayFeeCNY;
    private BigDecimal payeaseRate;
    private BigDecimal gross;
    private BigDecimal grossCNY;
    private BigDecimal net;
    private BigDecimal merchantFee;
    private String payeeName;
    private String payerName;
    private Long createTime;
    private Long modifyTime;
    private Integer refundFlag;
    private Integer inApp;
    private BigDecimal refundAmount;
    private String bankName;
    private String bankNumber;
    private String payerAvatarUrl;
    private String payeeAvatarUrl;
    private String preCouponOrderId;
    /**
     * Boxed Boolean, so null, which tells of no value, is distinct from false.
     */
    private Boolean preCouponUsed;

}
