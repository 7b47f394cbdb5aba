/*
 * Serializable onboarding record for an organisation, with Lombok generating accessors,
 * equals/hashCode, toString, a builder and both constructors for its top-level fields only. An int
 * step and a draft flag sit beside business details that are all kept as plain strings. The nested
 * enum ranks onboarding stages by a numeric code. The nested static classes describe address,
 * identity, picture, store and contact data through public fields.
 */
package net.misara.merchant.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class OrgOnBoard implements Serializable {

    private int orgID;
    private int step;

    //business info
    private String businessName;
    private String brandName;
    private String store;
    private String contact;
    private String storePics;
    private int draft;
    private String businessIndustry;
    private String expectedTransaction;
    private String expectedCustomerNumber;
    private String employeeNumber;
    private String addressPics;
    private String certificatePics;
    private String directors;
    private String shareholders;

    /**
     * Stages run NONE, TRIL, TRIL_PASS, FULL, FULL_PASS, each pairing a code that rises by 10 per
     * stage (0 to 40) with a flag equal to its constant name.
     */
    public enum OnBoardStatus{
        NONE(0,"NONE"),
        TRIL(10,"TRIL"),
        TRIL_PASS(20,"TRIL_PASS"),
        FULL(30,"FULL"),
        FULL_PASS(40,"FULL_PASS");

        OnBoardStatus(int code,String flag){
            this.code = code;
            this.flag = flag;
        }

        private int code;
        private String flag;

        /**
         * Returns the stage's fixed code, for example 20 for TRIL_PASS.
         */
        public int getCode(){
            return this.code;
        }
    }

    /**
     * The nested classes are mutable public-field holders with no Lombok annotations and no
     * Serializable.
     */
    public static class MaterialInfo{
        public String city;
        public String country;
        public String district;
        public String street;
        public String zip;
    }

    /**
     * Both picture lists reuse PicInfo, one for identity images and one for address images, and
     * stay null until assigned.
     */
    public static class IDInfo{
        public String type;
        public String name;
        public String birthday;
        public String identity_type;
        public String identity_no;
        public String street;
        public String district;
        public String city;
        public String zip;
        public String country;
        public List<PicInfo> id_pics;
        public List<PicInfo> address_pics;
    }


    public static class PicInfo{
        public String name;
        public String url;
    }

    public static class BusinessStore{
        public String address;
        public String country;
        public String city;
    }

    public static class BusinessContact{
        public String title;
        public String first_name;
        public String last_name;
        public String phone_country;
        public String phone_no;
        public String email;
    }

}
