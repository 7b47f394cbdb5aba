/*
 * Serializable Lombok data class carrying a wallet's balances, limits, payment channel and
 * sub-merchant settings.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * A wallet (a row of d_wallet); accountCode is the wallet's code column. Dates are UTC
 * "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class OrgWallet implements Serializable {
    private String accountCode;
    private Integer organisationId;
    /**
     * An Integer currency code, whereas TransactionOrder keeps currency as text.
     */
    private Integer currency;
    private String currencyAdditional;
    private BigDecimal amount;
    private BigDecimal credit;
    private BigDecimal unavailableAmount;
    private BigDecimal amountLimitation;
    private BigDecimal overRefundThreshold;
    private String accountName;
    private String accountLogo;
    private String websiteUrl;
    private String paymentMethod;
    private String channelType;
    /**
     * Holds a WalletStatusEnum code (0 enabled, 1 disabled, 2 pending); test it with
     * WalletStatusEnum.equalWith, which gives false when this is null.
     */
    private Integer disabled;
    private Integer active;
    private Integer version;
    private String subMchId;
    private String storeId;
    private String mccCode;
    private String wechatMccCode;
    private String openid;
    private String secmerchantId;
    private String secmerchantName;
    private String secmerchantCountryCode;
    private String secmerchantReferUrl;
    private String createDate;
    private String modifyDate;
}
