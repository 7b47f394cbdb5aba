package net.misara.merchant.model;

import java.util.Date;

import lombok.Data;

/**
 * A row of d_customers: the profile of an app (e-wallet) user.
 */
@Data
public class Customer {

    private Integer id;
    private String userId;
    private String nickname;
    private String avatarUrl;
    private String description;
    private String email;
    private String mobile;
    private String mobileMd5;
    /**
     * A CustomerVerificationStatus value; compared with == by its callers, hence primitive.
     */
    private int verificationStatus;
    private String firstName;
    private String lastName;
    private String gender;
    private String dateOfBirth;
    private String source;
    private Integer referrerId;
    private Date createDate;
    private Date modifyDate;

}
