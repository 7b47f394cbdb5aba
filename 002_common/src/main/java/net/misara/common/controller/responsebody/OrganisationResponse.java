/*
 * Holds one organisation's listing data: an id, merchant, risk and verification-status values,
 * contact details, a creation time, a verification date kept as text, the sales person and an
 * enabled flag. Unlike the other response bodies in this package it extends nothing, so it has no
 * signing hooks. Each field is set and read through plain accessors. Equals, hashCode and toString
 * are all derived from the same ten fields in declaration order, so two instances built from the
 * same data compare equal and hash alike.
 */
package net.misara.common.controller.responsebody;

import java.util.Date;

import net.misara.common.domain.MerchantType;
import net.misara.common.domain.RiskLevelType;
import net.misara.common.domain.VerificationStatusType;

public class OrganisationResponse{
    private Integer id;
    private MerchantType merchantType;
    private RiskLevelType riskLevelType;
    private String contactName;
    private String contactEmail;
    private VerificationStatusType verificationStatus;
    /**
     * Stored as a mutable Date, and the getter returns this same object, so changing it through
     * the getter also alters this response's equality and hash.
     */
    private Date created;
    /**
     * Held as free text, not as a Date, so equals compares it character by character and two
     * spellings of the same day count as different.
     */
    private String verificationDate;
    private String salesPerson;
    /**
     * Boxed so it can be null, a third state distinct from false. In equals null matches only
     * null, and in hashCode null adds 43 where false adds 1237 and true adds 1231.
     */
    private Boolean enabled;

    public Integer getId() {
        return id;
    }

    public MerchantType getMerchantType() {
        return merchantType;
    }

    public RiskLevelType getRiskLevelType() {
        return riskLevelType;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public VerificationStatusType getVerificationStatus() {
        return verificationStatus;
    }

    public Date getCreated() {
        return created;
    }

    public String getVerificationDate() {
        return verificationDate;
    }

    public String getSalesPerson() {
        return salesPerson;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Setters assign without validation, so any field, id included, may be null.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public void setMerchantType(MerchantType merchantType) {
        this.merchantType = merchantType;
    }

    public void setRiskLevelType(RiskLevelType riskLevelType) {
        this.riskLevelType = riskLevelType;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setVerificationStatus(VerificationStatusType verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setVerificationDate(String verificationDate) {
        this.verificationDate = verificationDate;
    }

    public void setSalesPerson(String salesPerson) {
        this.salesPerson = salesPerson;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Compares all ten fields null-safely, each through its own type's equals: id by Integer
     * value, created through Date.equals, and the merchant, risk and status fields through
     * whatever equals those types define.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OrganisationResponse)) return false;
        final OrganisationResponse other = (OrganisationResponse) o;
        // Checking canEqual on the other side keeps equality symmetric should a subclass narrow
        // it.
        if (!other.canEqual((Object) this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$merchantType = this.getMerchantType();
        final Object other$merchantType = other.getMerchantType();
        if (this$merchantType == null ? other$merchantType != null : !this$merchantType.equals(other$merchantType))
            return false;
        final Object this$riskLevelType = this.getRiskLevelType();
        final Object other$riskLevelType = other.getRiskLevelType();
        if (this$riskLevelType == null ? other$riskLevelType != null : !this$riskLevelType.equals(other$riskLevelType))
            return false;
        final Object this$contactName = this.getContactName();
        final Object other$contactName = other.getContactName();
        if (this$contactName == null ? other$contactName != null : !this$contactName.equals(other$contactName))
            return false;
        final Object this$contactEmail = this.getContactEmail();
        final Object other$contactEmail = other.getContactEmail();
        if (this$contactEmail == null ? other$contactEmail != null : !this$contactEmail.equals(other$contactEmail))
            return false;
        final Object this$verificationStatus = this.getVerificationStatus();
        final Object other$verificationStatus = other.getVerificationStatus();
        if (this$verificationStatus == null ? other$verificationStatus != null : !this$verificationStatus.equals(other$verificationStatus))
            return false;
        final Object this$created = this.getCreated();
        final Object other$created = other.getCreated();
        if (this$created == null ? other$created != null : !this$created.equals(other$created)) return false;
        final Object this$verificationDate = this.getVerificationDate();
        final Object other$verificationDate = other.getVerificationDate();
        if (this$verificationDate == null ? other$verificationDate != null : !this$verificationDate.equals(other$verificationDate))
            return false;
        final Object this$salesPerson = this.getSalesPerson();
        final Object other$salesPerson = other.getSalesPerson();
        if (this$salesPerson == null ? other$salesPerson != null : !this$salesPerson.equals(other$salesPerson))
            return false;
        final Object this$enabled = this.getEnabled();
        final Object other$enabled = other.getEnabled();
        // The last check uses Boolean.equals, so once null is ruled out only two matching values
        // pass.
        if (this$enabled == null ? other$enabled != null : !this$enabled.equals(other$enabled)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OrganisationResponse;
    }

    /**
     * Result starts at 1, and each step is result*59 plus the field's hash, or 43 for null. With
     * id 7 and every other field null, the first steps are 1*59+7 = 66, then 66*59+43 = 3937,
     * continuing the same way through the remaining eight fields.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $merchantType = this.getMerchantType();
        result = result * PRIME + ($merchantType == null ? 43 : $merchantType.hashCode());
        final Object $riskLevelType = this.getRiskLevelType();
        result = result * PRIME + ($riskLevelType == null ? 43 : $riskLevelType.hashCode());
        final Object $contactName = this.getContactName();
        result = result * PRIME + ($contactName == null ? 43 : $contactName.hashCode());
        final Object $contactEmail = this.getContactEmail();
        result = result * PRIME + ($contactEmail == null ? 43 : $contactEmail.hashCode());
        final Object $verificationStatus = this.getVerificationStatus();
        result = result * PRIME + ($verificationStatus == null ? 43 : $verificationStatus.hashCode());
        final Object $created = this.getCreated();
        result = result * PRIME + ($created == null ? 43 : $created.hashCode());
        final Object $verificationDate = this.getVerificationDate();
        result = result * PRIME + ($verificationDate == null ? 43 : $verificationDate.hashCode());
        final Object $salesPerson = this.getSalesPerson();
        result = result * PRIME + ($salesPerson == null ? 43 : $salesPerson.hashCode());
        final Object $enabled = this.getEnabled();
        result = result * PRIME + ($enabled == null ? 43 : $enabled.hashCode());
        return result;
    }

    /**
     * Created prints through Date.toString and the other typed fields through their own toString,
     * while null fields print as the word null.
     */
    @Override
    public String toString() {
        return "OrganisationResponse(id=" + this.getId() + ", merchantType=" + this.getMerchantType() + ", riskLevelType=" + this.getRiskLevelType() + ", contactName=" + this.getContactName() + ", contactEmail=" + this.getContactEmail() + ", verificationStatus=" + this.getVerificationStatus() + ", created=" + this.getCreated() + ", verificationDate=" + this.getVerificationDate() + ", salesPerson=" + this.getSalesPerson() + ", enabled=" + this.getEnabled() + ")";
    }

}
