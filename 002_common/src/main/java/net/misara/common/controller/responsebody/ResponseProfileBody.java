/*
 * Carries a user's profile as a Spring component response body: account flags, identity,
 * organisation and role ids, a points balance, a step counter, permission and wallet switches,
 * payment gateways and verification states. Callers fill it through the setters and read it back
 * through the getters, and no method derives or checks one field from another. Equality and
 * hashing cover every field declared here in the same order, so two bodies built from the same
 * values compare equal and hash alike, and toString lists those same fields. State inherited from
 * ResponseBody takes no part in equals, hashCode or toString, since none of them calls super.
 */
package net.misara.common.controller.responsebody;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.misara.common.controller.ResponseBody;
import net.misara.common.domain.PermissionCode;
import net.misara.common.model.SimplePaymentGateway;

import org.springframework.stereotype.Component;

/**
 * Marked as a Spring component so the container can create and inject it. Every field starts at
 * its Java default (false, 0 or null) until a setter runs.
 */
@Component
public class ResponseProfileBody extends ResponseBody {
    @Override
    public void setMD5Data(String md5) {

    }

    @Override
    public String SignKeyName() {
        return null;
    }

    private boolean individual;

    private boolean changePassword;

    private boolean monenyMoreMerchant;

    private String userId;

    private String userName;

    private int organisationId;

    private String email;

    private String secretKey;

    private String logo;

    /**
     * Held as BigDecimal, and BigDecimal.equals compares scale as well as value. So two bodies
     * whose points are 5.0 and 5.00 are unequal.
     */
    private BigDecimal point;

    private int roleId;

    private int step;

    /**
     * Maps each PermissionCode to whether it is granted, and stays null until setPermissions runs.
     * Compared with Map.equals, so entry order never matters but every key and value must match.
     */
    private Map<PermissionCode, Boolean> permissions;

    /**
     * Wallet switches keyed by string. Like permissions, they are compared as a whole map in
     * equals and hashCode.
     */
    private Map<String, Boolean> wallets;

    /**
     * Compared with List.equals in equals, so the same gateways in a different order make two
     * bodies unequal.
     */
    private List<SimplePaymentGateway> paymentGateways;

    /**
     * A boxed Integer, unlike the other numeric fields, so it can stay null. Null and 0 count as
     * different in both equals and hashCode.
     */
    private Integer withdrawType;

    private boolean paymentPassword;

    /**
     * realName and bindCard are ints rather than booleans, so any int value passes through
     * unchanged and is compared with ==.
     */
    private int realName;

    private int bindCard;

    public boolean isIndividual() {
        return individual;
    }

    public boolean isChangePassword() {
        return changePassword;
    }

    public boolean isMonenyMoreMerchant() {
        return monenyMoreMerchant;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public String getEmail() {
        return email;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getLogo() {
        return logo;
    }

    public BigDecimal getPoint() {
        return point;
    }

    public int getRoleId() {
        return roleId;
    }

    public int getStep() {
        return step;
    }

    /**
     * Returns the stored map itself rather than a copy. Changes made through it therefore alter
     * this body's equals and hashCode results.
     */
    public Map<PermissionCode, Boolean> getPermissions() {
        return permissions;
    }

    public Map<String, Boolean> getWallets() {
        return wallets;
    }

    public List<SimplePaymentGateway> getPaymentGateways() {
        return paymentGateways;
    }

    public Integer getWithdrawType() {
        return withdrawType;
    }

    public boolean isPaymentPassword() {
        return paymentPassword;
    }

    public int getRealName() {
        return realName;
    }

    public int getBindCard() {
        return bindCard;
    }

    public void setIndividual(final boolean individual) {
        this.individual = individual;
    }

    public void setChangePassword(final boolean changePassword) {
        this.changePassword = changePassword;
    }

    public void setMonenyMoreMerchant(final boolean monenyMoreMerchant) {
        this.monenyMoreMerchant = monenyMoreMerchant;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setOrganisationId(final int organisationId) {
        this.organisationId = organisationId;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setSecretKey(final String secretKey) {
        this.secretKey = secretKey;
    }

    public void setLogo(final String logo) {
        this.logo = logo;
    }

    public void setPoint(final BigDecimal point) {
        this.point = point;
    }

    public void setRoleId(final int roleId) {
        this.roleId = roleId;
    }

    public void setStep(final int step) {
        this.step = step;
    }

    /**
     * Stores the reference as given, so later changes to the caller's map show up here.
     */
    public void setPermissions(final Map<PermissionCode, Boolean> permissions) {
        this.permissions = permissions;
    }

    public void setWallets(final Map<String, Boolean> wallets) {
        this.wallets = wallets;
    }

    /**
     * Stores the caller's list reference as given, not a copy.
     */
    public void setPaymentGateways(final List<SimplePaymentGateway> paymentGateways) {
        this.paymentGateways = paymentGateways;
    }

    public void setWithdrawType(Integer withdrawType) {
        this.withdrawType = withdrawType;
    }

    public void setPaymentPassword(final boolean paymentPassword) {
        this.paymentPassword = paymentPassword;
    }

    public void setRealName(final int realName) {
        this.realName = realName;
    }

    public void setBindCard(final int bindCard) {
        this.bindCard = bindCard;
    }

    /**
     * Builds the text from the getters in declaration order. Null fields print as "null", and maps
     * and lists print through their own toString.
     */
    public String toString() {
        return "ResponseProfileBody(individual=" + this.isIndividual() + ", changePassword=" + this.isChangePassword() + ", monenyMoreMerchant=" + this.isMonenyMoreMerchant() + ", userId=" + this.getUserId() + ", userName=" + this.getUserName() + ", organisationId=" + this.getOrganisationId() + ", email=" + this.getEmail() + ", secretKey=" + this.getSecretKey() + ", logo=" + this.getLogo() + ", point=" + this.getPoint() + ", roleId=" + this.getRoleId() + ", step=" + this.getStep() + ", permissions=" + this.getPermissions() + ", wallets=" + this.getWallets() + ", paymentGateways=" + this.getPaymentGateways() + ", withdrawType=" + this.getWithdrawType() + ", paymentPassword=" + this.isPaymentPassword() + ", realName=" + this.getRealName() + ", bindCard=" + this.getBindCard() + ")";
    }

    /**
     * Returns true only when o is a ResponseProfileBody that also accepts this one through
     * canEqual and every field matches. Booleans and ints are compared with ==, and object fields
     * with a null-safe check in which two nulls match but null never matches a value.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ResponseProfileBody)) return false;
        final ResponseProfileBody other = (ResponseProfileBody) o;
        // Asking the other side keeps equality symmetric when a subclass overrides canEqual to
        // refuse plain ResponseProfileBody instances.
        if (!other.canEqual((Object) this)) return false;
        if (this.isIndividual() != other.isIndividual()) return false;
        if (this.isChangePassword() != other.isChangePassword()) return false;
        if (this.isMonenyMoreMerchant() != other.isMonenyMoreMerchant()) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$userName = this.getUserName();
        final Object other$userName = other.getUserName();
        if (this$userName == null ? other$userName != null : !this$userName.equals(other$userName)) return false;
        if (this.getOrganisationId() != other.getOrganisationId()) return false;
        final Object this$email = this.getEmail();
        final Object other$email = other.getEmail();
        if (this$email == null ? other$email != null : !this$email.equals(other$email)) return false;
        final Object this$secretKey = this.getSecretKey();
        final Object other$secretKey = other.getSecretKey();
        if (this$secretKey == null ? other$secretKey != null : !this$secretKey.equals(other$secretKey)) return false;
        final Object this$logo = this.getLogo();
        final Object other$logo = other.getLogo();
        if (this$logo == null ? other$logo != null : !this$logo.equals(other$logo)) return false;
        final Object this$point = this.getPoint();
        final Object other$point = other.getPoint();
        if (this$point == null ? other$point != null : !this$point.equals(other$point)) return false;
        if (this.getRoleId() != other.getRoleId()) return false;
        if (this.getStep() != other.getStep()) return false;
        final Object this$permissions = this.getPermissions();
        final Object other$permissions = other.getPermissions();
        if (this$permissions == null ? other$permissions != null : !this$permissions.equals(other$permissions)) return false;
        final Object this$wallets = this.getWallets();
        final Object other$wallets = other.getWallets();
        if (this$wallets == null ? other$wallets != null : !this$wallets.equals(other$wallets)) return false;
        final Object this$paymentGateways = this.getPaymentGateways();
        final Object other$paymentGateways = other.getPaymentGateways();
        if (this$paymentGateways == null ? other$paymentGateways != null : !this$paymentGateways.equals(other$paymentGateways)) return false;
        final Object this$withdrapwType = this.getWithdrawType();
        final Object other$withdrapwType = other.getWithdrawType();
        if (this$withdrapwType == null ? other$withdrapwType != null : !this$withdrapwType.equals(other$withdrapwType)) return false;
        if (this.isPaymentPassword() != other.isPaymentPassword()) return false;
        if (this.getRealName() != other.getRealName()) return false;
        if (this.getBindCard() != other.getBindCard()) return false;
        return true;
    }

    /**
     * Hook for subclasses: one that adds fields can return false for foreign types, so this equals
     * and its own stay symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ResponseProfileBody;
    }

    /**
     * Folds the same fields as equals in the same order, so equal bodies always get equal hashes.
     * Each step multiplies by 59 and adds the field's part: 79 for true, 97 for false, 43 for
     * null, the raw value for int fields, and otherwise the field's own hashCode. Overflow wraps
     * silently, as int arithmetic does.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // For a fresh body individual is false, so result becomes 1 * 59 + 97 = 156. The next
        // false flag gives 156 * 59 + 97 = 9301.
        result = result * PRIME + (this.isIndividual() ? 79 : 97);
        result = result * PRIME + (this.isChangePassword() ? 79 : 97);
        result = result * PRIME + (this.isMonenyMoreMerchant() ? 79 : 97);
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $userName = this.getUserName();
        result = result * PRIME + ($userName == null ? 43 : $userName.hashCode());
        result = result * PRIME + this.getOrganisationId();
        final Object $email = this.getEmail();
        result = result * PRIME + ($email == null ? 43 : $email.hashCode());
        final Object $secretKey = this.getSecretKey();
        result = result * PRIME + ($secretKey == null ? 43 : $secretKey.hashCode());
        final Object $logo = this.getLogo();
        result = result * PRIME + ($logo == null ? 43 : $logo.hashCode());
        final Object $point = this.getPoint();
        // BigDecimal.hashCode also depends on scale, in line with equals, so 5.0 and 5.00 may hash
        // differently.
        result = result * PRIME + ($point == null ? 43 : $point.hashCode());
        result = result * PRIME + this.getRoleId();
        result = result * PRIME + this.getStep();
        final Object $permissions = this.getPermissions();
        result = result * PRIME + ($permissions == null ? 43 : $permissions.hashCode());
        final Object $wallets = this.getWallets();
        result = result * PRIME + ($wallets == null ? 43 : $wallets.hashCode());
        final Object $paymentGateways = this.getPaymentGateways();
        result = result * PRIME + ($paymentGateways == null ? 43 : $paymentGateways.hashCode());
        final Object $withdrapwType = this.getWithdrawType();
        result = result * PRIME + ($withdrapwType == null ? 43 : $withdrapwType.hashCode());
        result = result * PRIME + (this.isPaymentPassword() ? 79 : 97);
        result = result * PRIME + this.getRealName();
        result = result * PRIME + this.getBindCard();
        return result;
    }
}
