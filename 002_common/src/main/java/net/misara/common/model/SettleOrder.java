/*
 * Holds one settlement order record (the order settled, amount, currency, status and payee bank
 * details), with Lombok generating accessors, a builder and both constructors.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Settle Order entity
 *
 */
@EqualsAndHashCode
@SuppressWarnings("Duplicates")
@ToString
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SettleOrder extends EntityBase implements Serializable {

    /**
     * Lombok equality and hashing leave callSuper false, so only fields declared here are compared
     * and inherited EntityBase fields are ignored.
     */
    private String settleOrderId;
    private String orderId;
    private Integer orgId;
    private String walletName;
    private Integer currency;
    private BigDecimal amount;
    private Integer status;

    /**
     * Payee bank details for the transfer, with the bank country held as an integer code.
     */
    private String payeeName;
    private Integer payeeBankCountry;
    private String payeeRegisterBank;
    private String payeeAccountNumber;
    private String payeeAccountName;
    private String payeeIntermediaryBank;
    private String payeeBranchBankAddress;
    private String payeeSwiftCode;
    private String payeeLineNumber;

    private String payerCode;
    private Integer settleBankId;

    //联系人地址
    private String linkmanAddress;

    //RMT:付款凭证
    private String reference;
    //RMT:取消理由
    private String reason;
    //RMT:经办人
    private String staff;
    //RMT:付款凭证状态，交易类型
    private Integer type;

    //原订单ID
    private String parentId;

    /**
     * Dates are plain strings, so this class does no date parsing or checking.
     */
    private String createDate;
    private String modifyDate;


}
