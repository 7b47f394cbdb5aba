/*
 * Carries one organisation user's account and login settings as a serializable value object;
 * Lombok generates accessors, equals, hashCode, toString, a builder and both constructors.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering these fields changes
 * its parameters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrgUser implements Serializable {

    private String code;
    private String secretKey;
    private String salt;
    private int organisationId;

    private String email;
    private String password;
    private String name;
    private String phoneNum;
    private String preferredLanguage;

    private int roleId;
    private boolean locked;
    private boolean activate;
    private boolean disabled;
    private int loginCount;
    private boolean loginMultiple;
    private String paymentPassword;
}
