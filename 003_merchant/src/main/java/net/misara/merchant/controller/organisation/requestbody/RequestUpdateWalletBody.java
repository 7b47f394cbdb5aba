/*
 * Carries the fields of a wallet update request and decides in checkData whether they form an
 * acceptable update. checkData first sets a generic failure code, then replaces it with a specific
 * code at the first rule that fails. A request with a blank accountName and a non-null disabled
 * flag is accepted as a disable-only update without any other check. Otherwise the rules run in a
 * fixed order: currency, at least one payment method, then the method-specific requirements, then
 * the name format. equals, hashCode and toString cover all twelve fields declared here and nothing
 * from RequestBody.
 */
package net.misara.merchant.controller.organisation.requestbody;

import net.misara.common.domain.ResCode;
import net.misara.common.util.InputValidation;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RequestUpdateWalletBody extends RequestBody {
    private String accountName;
    private String accountLogo;
    private String currency;
    private String websiteUrl;
    private String subMchId;
    /**
     * The payment flags are Boolean wrappers, so an absent value stays null, and checkData treats
     * null the same as false through BooleanUtils.
     */
    private Boolean wechat;
    private Boolean alipay;
    private Boolean jdpay;
    private Boolean onlineBank;
    private Boolean flo2cash;
    private String payeaseType;
    /**
     * When non-null and accountName is blank, this flag alone makes checkData accept the request.
     */
    private Boolean disabled;

    @Override
    public boolean checkData() {
        // Set before any check so that every return path, including success, leaves some error
        // code in place.
        setErrorCode(ResCode.FAIL_CHECK_DATA);

        // isBlank covers null, empty and whitespace-only names alike.
        if (StringUtils.isBlank(this.accountName)) {

            // Only set disabled
            if(disabled != null) {
                // Accepts without looking at any other field, so {disabled:false} with every other
                // field null also passes.
                return true;
            }

            // A blank name with no disabled flag is reported with the same code as a badly formed
            // name.
            setErrorCode(ResCode.FAIL_NAME_LENGTH);
            return false;
        }

        // Only presence is checked here. Whether the currency is known is not tested in this
        // method.
        if (StringUtils.isBlank(this.currency)) {
            setErrorCode(ResCode.CURRENCY_NOT_EXIST);
            return false;
        }
        
        // At least one payment method is enabled
        if (BooleanUtils.isNotTrue(this.wechat) && BooleanUtils.isNotTrue(this.alipay) && BooleanUtils.isNotTrue(this.jdpay)
                && BooleanUtils.isNotTrue(this.onlineBank) && BooleanUtils.isNotTrue(this.flo2cash)) {
            // For example, wechat=false with the other four flags null is rejected here, because
            // false and null both count as not enabled.
            setErrorCode(ResCode.PAY_METHOD_NOT_ALLOWED);
            return false;
        }

        // if select online bank, should set payeaseType
        if(BooleanUtils.isTrue(this.onlineBank)
                && StringUtils.isBlank(this.payeaseType)){
            // payeaseType is required only when onlineBank is true. A payeaseType sent without
            // onlineBank is accepted.
            setErrorCode(ResCode.PAY_METHOD_NOT_EXIST);
            return false;
        }

        // if select wechat/alipay, should set websiteUrl
        if ( (BooleanUtils.isTrue(this.wechat) || BooleanUtils.isTrue(this.alipay)) 
                && StringUtils.isBlank(this.websiteUrl)) {
            // jdpay or flo2cash on their own do not need a websiteUrl. Only wechat or alipay set
            // to true do.
            setErrorCode(ResCode.WALLET_NEED_WEBSITE);
            return false;
        }

        // The name format is checked last, so a request with a bad name and no payment method gets
        // PAY_METHOD_NOT_ALLOWED, not FAIL_NAME_LENGTH.
        if (!InputValidation.checkName(this.accountName)) {
            setErrorCode(ResCode.FAIL_NAME_LENGTH);
            return false;
        }

        // accountLogo and subMchId are never validated, so any value, including null, passes.
        return true;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountLogo() {
        return accountLogo;
    }

    public String getCurrency() {
        return currency;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getSubMchId() {
        return subMchId;
    }

    public Boolean getWechat() {
        return wechat;
    }

    public Boolean getAlipay() {
        return alipay;
    }

    public Boolean getJdpay() {
        return jdpay;
    }

    public Boolean getOnlineBank() {
        return onlineBank;
    }

    public Boolean getFlo2cash() {
        return flo2cash;
    }

    public String getPayeaseType() {
        return payeaseType;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountLogo(String accountLogo) {
        this.accountLogo = accountLogo;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public void setSubMchId(String subMchId) {
        this.subMchId = subMchId;
    }

    public void setWechat(Boolean wechat) {
        this.wechat = wechat;
    }

    public void setAlipay(Boolean alipay) {
        this.alipay = alipay;
    }

    public void setJdpay(Boolean jdpay) {
        this.jdpay = jdpay;
    }

    public void setOnlineBank(Boolean onlineBank) {
        this.onlineBank = onlineBank;
    }

    public void setFlo2cash(Boolean flo2cash) {
        this.flo2cash = flo2cash;
    }

    public void setPayeaseType(String payeaseType) {
        this.payeaseType = payeaseType;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Compares each field through its getter with null-safe equality. Two nulls match, and null
     * never matches a value. canEqual is called on the other object so that a subclass can refuse
     * equality symmetrically.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RequestUpdateWalletBody)) return false;
        RequestUpdateWalletBody other = (RequestUpdateWalletBody) o;
        if (!other.canEqual(this)) return false;
        Object this$accountName = this.getAccountName();
        Object other$accountName = other.getAccountName();
        if (this$accountName == null ? other$accountName != null : !this$accountName.equals(other$accountName))
            return false;
        Object this$accountLogo = this.getAccountLogo();
        Object other$accountLogo = other.getAccountLogo();
        if (this$accountLogo == null ? other$accountLogo != null : !this$accountLogo.equals(other$accountLogo))
            return false;
        Object this$currency = this.getCurrency();
        Object other$currency = other.getCurrency();
        if (this$currency == null ? other$currency != null : !this$currency.equals(other$currency)) return false;
        Object this$websiteUrl = this.getWebsiteUrl();
        Object other$websiteUrl = other.getWebsiteUrl();
        if (this$websiteUrl == null ? other$websiteUrl != null : !this$websiteUrl.equals(other$websiteUrl))
            return false;
        Object this$subMchId = this.getSubMchId();
        Object other$subMchId = other.getSubMchId();
        if (this$subMchId == null ? other$subMchId != null : !this$subMchId.equals(other$subMchId)) return false;
        Object this$wechat = this.getWechat();
        Object other$wechat = other.getWechat();
        if (this$wechat == null ? other$wechat != null : !this$wechat.equals(other$wechat)) return false;
        Object this$alipay = this.getAlipay();
        Object other$alipay = other.getAlipay();
        if (this$alipay == null ? other$alipay != null : !this$alipay.equals(other$alipay)) return false;
        Object this$jdpay = this.getJdpay();
        Object other$jdpay = other.getJdpay();
        if (this$jdpay == null ? other$jdpay != null : !this$jdpay.equals(other$jdpay)) return false;
        Object this$onlineBank = this.getOnlineBank();
        Object other$onlineBank = other.getOnlineBank();
        if (this$onlineBank == null ? other$onlineBank != null : !this$onlineBank.equals(other$onlineBank))
            return false;
        Object this$flo2cash = this.getFlo2cash();
        Object other$flo2cash = other.getFlo2cash();
        if (this$flo2cash == null ? other$flo2cash != null : !this$flo2cash.equals(other$flo2cash)) return false;
        Object this$payeaseType = this.getPayeaseType();
        Object other$payeaseType = other.getPayeaseType();
        if (this$payeaseType == null ? other$payeaseType != null : !this$payeaseType.equals(other$payeaseType))
            return false;
        Object this$disabled = this.getDisabled();
        Object other$disabled = other.getDisabled();
        if (this$disabled == null ? other$disabled != null : !this$disabled.equals(other$disabled)) return false;
        return true;
    }

    /**
     * A subclass that adds state can override this to return false for plain instances, which
     * keeps equals symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof RequestUpdateWalletBody;
    }

    /**
     * Folds each field in with multiplier 59, using 43 for a null field. With accountName null,
     * the first step gives 1*59+43 = 102. Objects that are equal under equals read the same fields
     * and so get the same hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $accountName = this.getAccountName();
        result = result * PRIME + ($accountName == null ? 43 : $accountName.hashCode());
        Object $accountLogo = this.getAccountLogo();
        result = result * PRIME + ($accountLogo == null ? 43 : $accountLogo.hashCode());
        Object $currency = this.getCurrency();
        result = result * PRIME + ($currency == null ? 43 : $currency.hashCode());
        Object $websiteUrl = this.getWebsiteUrl();
        result = result * PRIME + ($websiteUrl == null ? 43 : $websiteUrl.hashCode());
        Object $subMchId = this.getSubMchId();
        result = result * PRIME + ($subMchId == null ? 43 : $subMchId.hashCode());
        Object $wechat = this.getWechat();
        result = result * PRIME + ($wechat == null ? 43 : $wechat.hashCode());
        Object $alipay = this.getAlipay();
        result = result * PRIME + ($alipay == null ? 43 : $alipay.hashCode());
        Object $jdpay = this.getJdpay();
        result = result * PRIME + ($jdpay == null ? 43 : $jdpay.hashCode());
        Object $onlineBank = this.getOnlineBank();
        result = result * PRIME + ($onlineBank == null ? 43 : $onlineBank.hashCode());
        Object $flo2cash = this.getFlo2cash();
        result = result * PRIME + ($flo2cash == null ? 43 : $flo2cash.hashCode());
        Object $payeaseType = this.getPayeaseType();
        result = result * PRIME + ($payeaseType == null ? 43 : $payeaseType.hashCode());
        Object $disabled = this.getDisabled();
        result = result * PRIME + ($disabled == null ? 43 : $disabled.hashCode());
        return result;
    }

    /**
     * Prints every field, with null fields shown as the text null.
     */
    public String toString() {
        return "RequestUpdateWalletBody(accountName=" + this.getAccountName() + ", accountLogo=" + this.getAccountLogo() + ", currency=" + this.getCurrency() + ", websiteUrl=" + this.getWebsiteUrl() + ", subMchId=" + this.getSubMchId() + ", wechat=" + this.getWechat() + ", alipay=" + this.getAlipay() + ", jdpay=" + this.getJdpay() + ", onlineBank=" + this.getOnlineBank() + ", flo2cash=" + this.getFlo2cash() + ", payeaseType=" + this.getPayeaseType() + ", disabled=" + this.getDisabled() + ")";
    }
}
