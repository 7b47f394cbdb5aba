/*
 * Holds one merchant organisation's registration, contact, address, verification, sales and
 * withdrawal details as a mutable bean on top of EntityBase. There are two ways to build one: the
 * no-args constructor, which keeps field initialisers, or the all-arguments constructor behind the
 * Lombok builder, which overwrites every field from its arguments. Lombok generates the getters,
 * setters, equals, hashCode and toString from the declared fields. The class adds no validation,
 * parsing or derived values, so any format rules for its string fields must be kept by callers.
 */
package net.misara.merchant.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.misara.common.domain.MerchantType;
import net.misara.common.model.EntityBase;
import net.misara.merchant.common.domain.RiskLevelType;
import net.misara.merchant.common.domain.VerificationStatusType;

@ToString
@Data
@NoArgsConstructor
public class Organisation extends EntityBase implements Serializable {

    @Builder
    @ConstructorProperties({"accountManager", "accountManagerComment", "addressCity", "addressCountry",
            "addressPostcode", "addressStreet", "addressSuburb", "affiliateId", "applicationIpAddress", "companyNumber",
            "contactEmail", "contactEnglishName", "contactLanguage", "contactName", "contactPhone", "enabled",
            "incorporatedDate", "logo", "merchantType", "nationality", "natureOfBusiness", "paymentGateway",
            "primaryCurrencyId", "registeredCompanyName", "regulatedBusiness", "reviewInvoice", "riskLevelType",
            "salesPerson", "salesPersonComment", "salesPersonPercentage", "tradeName", "verificationDate",
            "verificationStatus", "website", "wechat", "incorporatedPlace", "expireDate", "registrationFiles",
            "bankAccounts", "shareHolders", "representatives", "dateOfIssue", "gender", "withdrawType", "withdrawEmail",
            "status", "urlCode", "isRealName", "isBindCard"})
    public Organisation(String accountManager, String accountManagerComment,
                        String addressCity, String addressCountry,
                        String addressPostcode, String addressStreet,
                        String addressSuburb, Integer affiliateId,
                        String applicationIpAddress, String companyNumber,
                        String contactEmail, String contactEnglishName,
                        String contactLanguage, String contactName,
                        String contactPhone, Boolean enabled,
                        String incorporatedDate, String logo,
                        MerchantType merchantType, String nationality,
                        String natureOfBusiness, String paymentGateway,
                        Integer primaryCurrencyId, String registeredCompanyName,
                        Boolean regulatedBusiness, Boolean reviewInvoice,
                        RiskLevelType riskLevelType, String salesPerson,
                        String salesPersonComment, String salesPersonPercentage,
                        String tradeName, String verificationDate,
                        VerificationStatusType verificationStatus, String website,
                        String wechat, String incorporatedPlace, String expireDate,
                        String registrationFiles, String bankAccounts,
                        String shareHolders, String representatives,
                        String dateOfIssue, String gender, Integer withdrawType,
                        String withdrawEmail, String status, String urlCode, int isRealName, int isBindCard) {
        // Each parameter is copied straight to the field of the same name, with no null checks or
        // defaults. Builder calls that skip a property leave boxed fields null and the two int
        // flags at 0.
        this.accountManager = accountManager;
        this.accountManagerComment = accountManagerComment;
        this.addressCity = addressCity;
        this.addressCountry = addressCountry;
        this.addressPostcode = addressPostcode;
        this.addressStreet = addressStreet;
        this.addressSuburb = addressSuburb;
        this.affiliateId = affiliateId;
        this.applicationIpAddress = applicationIpAddress;
        this.companyNumber = companyNumber;
        this.contactEmail = contactEmail;
        this.contactEnglishName = contactEnglishName;
        this.contactLanguage = contactLanguage;
        this.contactName = contactName;
        this.contactPhone = contactPhone;
        this.enabled = enabled;
        this.incorporatedDate = incorporatedDate;
        this.logo = logo;
        this.merchantType = merchantType;
        this.nationality = nationality;
        this.natureOfBusiness = natureOfBusiness;
        this.paymentGateway = paymentGateway;
        this.primaryCurrencyId = primaryCurrencyId;
        this.registeredCompanyName = registeredCompanyName;
        this.regulatedBusiness = regulatedBusiness;
        this.reviewInvoice = reviewInvoice;
        this.riskLevelType = riskLevelType;
        this.salesPerson = salesPerson;
        this.salesPersonComment = salesPersonComment;
        this.salesPersonPercentage = salesPersonPercentage;
        this.tradeName = tradeName;
        this.verificationDate = verificationDate;
        // This assignment overrides the field's UNVERIFIED initialiser. For example,
        // Organisation.builder().tradeName("x").build() ends with verificationStatus null, while
        // new Organisation() keeps UNVERIFIED.
        this.verificationStatus = verificationStatus;
        this.website = website;
        this.wechat = wechat;

        this.incorporatedPlace = incorporatedPlace;
        this.expireDate = expireDate;
        this.registrationFiles = registrationFiles;
        this.bankAccounts = bankAccounts;
        this.shareHolders = shareHolders;
        this.representatives = representatives;
        this.dateOfIssue = dateOfIssue;
        this.gender = gender;
        this.withdrawType = withdrawType;
        this.withdrawEmail = withdrawEmail;
        this.status = status;
        this.urlCode = urlCode;
        // These two flags are primitive int, so they can never be null. Lombok names their
        // accessors getIsRealName/setIsRealName and getIsBindCard/setIsBindCard, because the "is"
        // prefix is only stripped for boolean fields.
        this.isRealName=isRealName;
        this.isBindCard=isBindCard;
    }

    private String accountManager;
    private String accountManagerComment;
    private String addressCity;
    private String addressCountry;
    private String addressPostcode;
    private String addressStreet;
    private String addressSuburb;
    private Integer affiliateId;
    private String applicationIpAddress;
    private String companyNumber;
    private String contactEmail;
    private String contactEnglishName;
    private String contactLanguage;
    private String contactName;
    private String contactPhone;
    /**
     * Boolean and Integer fields here are boxed, so null means unset and is distinct from false or
     * 0. Unboxing them in callers throws NullPointerException when unset.
     */
    private Boolean enabled;
    /**
     * Dates such as this one, verificationDate, expireDate and dateOfIssue are plain strings, and
     * no format is parsed or enforced in this class.
     */
    private String incorporatedDate;
    private String logo;
    private MerchantType merchantType;
    private String nationality;
    private String natureOfBusiness;
    private String paymentGateway;
    private Integer primaryCurrencyId;
    private String registeredCompanyName;
    private Boolean regulatedBusiness;
    private Boolean reviewInvoice;
    private RiskLevelType riskLevelType;
    private String salesPerson;
    private String salesPersonComment;
    /**
     * The percentage is kept as text, so any numeric range or parsing has to be handled by whoever
     * reads it.
     */
    private String salesPersonPercentage;
    private String tradeName;
    private String verificationDate;
    /**
     * Only the no-args constructor path keeps this default. The all-arguments constructor always
     * replaces it with its argument.
     */
    private VerificationStatusType verificationStatus = VerificationStatusType.UNVERIFIED;
    private String website;
    private String wechat;
    private String incorporatedPlace;
    private String expireDate;
    /**
     * These four fields each hold a single string value. Any structure inside them is not
     * interpreted here, and equals and hashCode compare them as raw strings.
     */
    private String registrationFiles;
    private String bankAccounts;
    private String shareHolders;
    private String representatives;
    private String dateOfIssue;
    private String gender;
    private Integer withdrawType;
    private String withdrawEmail;
    private String status;
    private String urlCode;
    /**
     * 0 is the value after both the no-args constructor and a builder call that omits the flag.
     */
    private int isRealName;
    private int isBindCard;


}
