/*
 * Combines every RemittanceDO field with RemittanceReceiverDO's name, account, bank and location
 * fields, each prefixed with receiver. The receiver's userId, enabled and lastTime are not
 * carried, and its id appears only as receiverId.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A remittance together with its receiver, as listed to the app. Dates are epoch milliseconds as
 * text.
 */
@Data
public class RemittanceInfo implements Serializable {
    private String id;
    private String userId;
    private Integer receiverId;
    private String txnId;
    private Integer cfgOrderId;
    private BigDecimal rate;
    private BigDecimal buyAmount;
    private String buyCurrency;
    private BigDecimal sellAmount;
    private String sellCurrency;
    private Integer status;
    private String notes;
    private String message;
    /**
     * Epoch milliseconds as text, not RemittanceDO's UTC text, so the value must be converted when
     * copying between the two.
     */
    private String createDate;
    private String modifyDate;
    private String receiverName;
    private String receiverAccountName;
    private String receiverAccountNumber;
    private Integer receiverBankId;
    private String receiverBankCode;
    private String receiverBankName;
    private String receiverProvince;
    private String receiverCity;
    private String receiverTown;
    private String receiverBranchName;
}
