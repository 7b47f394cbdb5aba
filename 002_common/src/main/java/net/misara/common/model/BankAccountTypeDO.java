/*
 * Serializable record of one bank account type for a bank and country; Lombok @Data generates
 * getters, setters, equals, hashCode and toString.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class BankAccountTypeDO implements Serializable {

    private int id;

    private String bank;

    private String country;

    private String imageUrl;

    private String iconUrl;

    private String patternType;

    private String pattern;

    private String alertText;

    private String validationText;

    private String supportUrl;

    private int enabled;

}
