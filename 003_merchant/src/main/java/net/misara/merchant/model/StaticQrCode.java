/*
 * Holds one static QR code record as a mutable, serializable bean whose fields are all object
 * types, so any of them can be null. Lombok generates the accessors, equality, hashing and text
 * form. Instances are made either through the builder or all-arguments constructor, or empty and
 * then filled by setters.
 */
package net.misara.merchant.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code cover every field, so changing a field through a setter while the object
 * sits in a hash-based set or map will hide it from lookups.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class StaticQrCode implements Serializable {
    private Integer id;

    private Integer paymentLimitation;

    private String uniCode;

    private String name;

    private String parameters;

    private String baseUrl;

    private String trackCode;

    private String userCode;

    private String accountCode;

    /**
     * Equality compares this with BigDecimal.equals, which counts scale, so 1.0 and 1.00 make two
     * otherwise identical codes unequal.
     */
    private BigDecimal amount;

    private String gateways;

    private Boolean particularsRequired;

    private Boolean codeRequired;

    private Boolean referenceRequired;

    private String codeHint;

    private String particularsHint;

    private String referenceHint;

    private String payerReference;

    private String merchantReference;

    private String createdOn;

    private String updatedOn;

    private Integer organisationId;

    private String shortCode;

    /**
     * The names must stay in parameter order, because readers of this annotation, such as
     * java.beans and Jackson, pair each name with the parameter at the same position. Any value
     * left unset on the builder stays null.
     */
    @Builder
    @ConstructorProperties({"id", "paymentLimitation", "uniCode", "name", "parameters", "baseUrl", "trackCode",
        "userCode", "accountCode", "amount", "gateways", "particularsRequired", "codeRequired", "referenceRequired",
        "codeHint", "particularsHint", "referenceHint", "payerReference", "merchantReference", "createdOn",
        "updatedOn", "organisationId", "shortCode"})
    public StaticQrCode(Integer id, Integer paymentLimitation, String uniCode, String name, String parameters, String baseUrl, String trackCode, String userCode, String accountCode, BigDecimal amount, String gateways, Boolean particularsRequired, Boolean codeRequired, Boolean referenceRequired, String codeHint, String particularsHint, String referenceHint, String payerReference, String merchantReference, String createdOn, String updatedOn, Integer organisationId, String shortCode) {
        this.id = id;
        this.paymentLimitation = paymentLimitation;
        this.uniCode = uniCode;
        this.name = name;
        this.parameters = parameters;
        this.baseUrl = baseUrl;
        this.trackCode = trackCode;
        this.userCode = userCode;
        this.accountCode = accountCode;
        this.amount = amount;
        this.gateways = gateways;
        this.particularsRequired = particularsRequired;
        this.codeRequired = codeRequired;
        this.referenceRequired = referenceRequired;
        this.codeHint = codeHint;
        this.particularsHint = particularsHint;
        this.referenceHint = referenceHint;
        this.payerReference = payerReference;
        this.merchantReference = merchantReference;
        this.createdOn = createdOn;
        this.updatedOn = updatedOn;
        this.organisationId = organisationId;
        this.shortCode = shortCode;
    }

    /**
     * Lets frameworks create an empty instance and then fill it through setters, with every field
     * starting null.
     */
    public StaticQrCode() {
        super();
    }
}
