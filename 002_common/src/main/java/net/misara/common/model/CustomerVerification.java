/*
 * Holds one customer's identity-verification record as a mutable Serializable bean: basic personal
 * details, then separate groups for passport, driver licence, cnIdCard and proof of address, each
 * with its own document URLs and Integer status. Lombok @Data generates getters, setters, equals,
 * hashCode and toString over all fields.
 */
package net.misara.common.model;

import lombok.Data;

import java.io.Serializable;

/**
 * Generated equals and hashCode compare every field, so two records sharing an id but differing
 * elsewhere are unequal.
 */
@Data
public class CustomerVerification implements Serializable{

    /**
     * Wrapper Integer fields default to null rather than zero when unset.
     */
    private Integer id;

    private String userId;

    private Integer primaryType;

    private Integer secondaryType;

    private String firstName;

    private String lastName;

    /**
     * All dates are plain Strings, so no format is enforced here.
     */
    private String dateOfBirth;

    private Integer gender;

    private Integer basicInfoStatus;

    private String passportCountry;

    private String passportNumber;

    private String passportFirstName;

    private String passportLastName;

    private String passportDateOfBirth;

    private String passportExpireDate;

    private String passportUrl;

    private Integer passportStatus;

    private String driverLicenceCountry;

    private String driverLicenceNumber;

    private String driverLicenceVersion;

    private String driverLicenceFirstName;

    private String driverLicenceLastName;

    private String driverLicenceDateOfBirth;

    private String driverLicenceUrl;

    private Integer driverLicenceStatus;

    private String cnIdCardNumber;

    private String cnIdCardName;

    private String cnIdCardDateOfBirth;

    private String cnIdCardUrlFront;

    private String cnIdCardUrlBack;

    private Integer cnIdCardStatus;

    private String address;

    private String address2;

    private String suburb;

    private String city;

    private String state;

    private String country;

    private String postalCode;

    private String proofOfAddressUrl;

    private Integer proofOfAddressStatus;

    private String additionalDocs;

    private String comments;

}
