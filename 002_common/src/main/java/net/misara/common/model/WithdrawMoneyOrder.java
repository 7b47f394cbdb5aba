package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_withdraw_money_order: a withdrawal from a wallet to a bank account, with the payee's
 * bank details copied in. Dates are UTC "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class WithdrawMoneyOrder implements Serializable {
    private String orderId;
    private Integer orgId;
    private String code;
    private String accountId;
    private String name;
    private Integer currency;
    private BigDecimal amount;
    private Integer transferFee;
    private Integer serviceFee;
    private Integer status;
    private String payee;
    private String accountName;
    private String linkmanAddress;
    private Integer linkmanCountry;
    private Integer country;
    private String registerBank;
    private String accountNumber;
    private String branchBankAddress;
    private String swiftCode;
    private String intermediaryBank;
    private String email;
    private String tel;
    private String phone;
    private String fax;
    private String moreInformation;
    private String reference;
    private String rejectReason;
    private String ip;
    private Integer type;
    private String createDate;
    private String modifyDate;
    private String transactionId;
}
