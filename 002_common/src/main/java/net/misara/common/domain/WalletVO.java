/*
 * Extends the wallet record with a user id, three amounts, display strings and six per-gateway
 * Boolean flags. The flags start as null. They become true or false only when parsePaymentGateway
 * reads the comma-separated payment method inherited from OrgWallet, or when their setters are
 * called. Lombok's generated equals, hashCode and toString cover only the fields declared here,
 * not the inherited ones.
 */
package net.misara.common.domain;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import net.misara.common.model.OrgWallet;

import org.apache.commons.lang.StringUtils;

/**
 * 钱包 VO 类.
 */
@ToString
@EqualsAndHashCode
public class WalletVO extends OrgWallet {

    private String userId;

    private Boolean misara;

    private Boolean wechat;

    private Boolean alipay;

    private Boolean jdpay;

    private Boolean onlineBank;

    private Boolean flo2cash;

    private BigDecimal balanceAmt;

    private BigDecimal availableAmt;

    private BigDecimal progressAmt;

    private String payeaseType;

    private String paymentMethodString;

    private String currencyString;

    public void parsePaymentGateway() {
        // All six flags are reset to false before parsing. Repeated calls then reflect only the
        // current payment method, and no flag stays null after a call.
        flo2cash = onlineBank = jdpay = alipay = wechat = misara = false;
        String paymentMethod = this.getPaymentMethod();
        // A null, empty or whitespace-only payment method leaves every flag false.
        if (StringUtils.isNotBlank(paymentMethod)) {
            String[] arr = paymentMethod.split(",");
            for (String item : arr) {
                // Each item must be a bare integer. "1, 2" fails on " 2" with
                // NumberFormatException, and an empty item from "1,,2" fails the same way. Each id
                // is tested against every gateway code independently. For a string such as "a,b"
                // with two known ids, two flags become true, and an unknown id sets none.
                int paymentTypeId = Integer.parseInt(item);
                if (PaymentType.MISARA.getCode() == paymentTypeId) {
                    misara = true;
                }
                if (PaymentType.WECHAT.getCode() == paymentTypeId) {
                    wechat = true;
                }
                if (PaymentType.ALIPAY.getCode() == paymentTypeId) {
                    alipay = true;
                }
                // The PAYEASE code drives the onlineBank flag; there is no field named after that
                // gateway.
                if (PaymentType.PAYEASE.getCode() == paymentTypeId) {
                    onlineBank = true;
                }
                if (PaymentType.JDPAY.getCode() == paymentTypeId) {
                    jdpay = true;
                }
                if (PaymentType.FLO2CASH.getCode() == paymentTypeId) {
                    flo2cash = true;
                }
            }
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getMisara() {
        return misara;
    }

    public void setMisara(Boolean misara) {
        this.misara = misara;
    }

    public Boolean getWechat() {
        return wechat;
    }

    public void setWechat(Boolean wechat) {
        this.wechat = wechat;
    }

    public Boolean getAlipay() {
        return alipay;
    }

    public void setAlipay(Boolean alipay) {
        this.alipay = alipay;
    }

    public Boolean getJdpay() {
        return jdpay;
    }

    public void setJdpay(Boolean jdpay) {
        this.jdpay = jdpay;
    }

    public Boolean getOnlineBank() {
        return onlineBank;
    }

    public void setOnlineBank(Boolean onlineBank) {
        this.onlineBank = onlineBank;
    }

    public Boolean getFlo2cash() {
        return flo2cash;
    }

    public void setFlo2cash(Boolean flo2cash) {
        this.flo2cash = flo2cash;
    }

    public BigDecimal getBalanceAmt() {
        return balanceAmt;
    }

    public void setBalanceAmt(BigDecimal balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public BigDecimal getAvailableAmt() {
        return availableAmt;
    }

    public void setAvailableAmt(BigDecimal availableAmt) {
        this.availableAmt = availableAmt;
    }

    public BigDecimal getProgressAmt() {
        return progressAmt;
    }

    public void setProgressAmt(BigDecimal progressAmt) {
        this.progressAmt = progressAmt;
    }

    public String getPayeaseType() {
        return payeaseType;
    }

    public void setPayeaseType(String payeaseType) {
        this.payeaseType = payeaseType;
    }

    public String getPaymentMethodString() {
        return paymentMethodString;
    }

    public void setPaymentMethodString(String paymentMethodString) {
        this.paymentMethodString = paymentMethodString;
    }

    public String getCurrencyString() {
        return currencyString;
    }

    public void setCurrencyString(String currencyString) {
        this.currencyString = currencyString;
    }

}
