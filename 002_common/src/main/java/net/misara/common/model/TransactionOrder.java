package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.VerifyStatus;

/**
 * A row of d_transaction_order. accountCode is stored in the account_id column. Amounts without
 * the CNY suffix are in the order's currency, payAmount in payCurrency. Dates are UTC
 * "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransactionOrder implements Serializable {
    private Integer id;
    private String orderId;
    private String nonce;
    private String type;
    private Integer inApp;
    private Integer hostType;
    private String createDate;
    private String modifyDate;
    private String paymentMethod;
    private String productType;
    private String productName;
    private String goodsDetail;
    private String currency;
    private BigDecimal amount;
    private BigDecimal amountCNY;
    private String payCurrency;
    private BigDecimal payAmount;
    private BigDecimal payAmountCNY;
    private BigDecimal leftAmount;
    private BigDecimal leftAmountCNY;
    private BigDecimal rate;
    private BigDecimal payeaseRate;
    private BigDecimal margin;
    private BigDecimal profitSharing;
    private BigDecimal gatewayFee;
    private BigDecimal gatewayFeeCNY;
    private BigDecimal gross;
    private BigDecimal grossCNY;
    private BigDecimal net;
    private BigDecimal merchantFee;
    private int organisationId;
    private String userId;
    private String accountCode;
    private String payeeName;
    private Integer payOrgId;
    private String payerId;
    private String payerName;
    private String payAccountId;
    private TransactionStatus status;
    private VerifyStatus verifyStatus;
    private int gateway;
    private String customerOrderId;
    private String merchantReference;
    private String ip;
    private String returnUrl;
    private String callbackUrl;
    private String presentQr;
    private String source;
    private String bankAccount;
    private String bnzTime;
    private Integer notificationFlag;
    private Integer refundFlag;
    private Integer version;

    public void setHostType(Integer hostType) {
        this.hostType = hostType;
    }

    /**
     * Takes a PaymentHostedType code, "0" or "1", as text. Null clears the value; text that is not
     * a number throws NumberFormatException.
     */
    public void setHostType(String hostType) {
        this.hostType = hostType == null ? null : Integer.valueOf(hostType);
    }
}
