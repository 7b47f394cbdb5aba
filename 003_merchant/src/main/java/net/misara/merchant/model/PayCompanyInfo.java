/*
 * Holds one payment company's account and fee settings as a serializable value. It is filled
 * through the setters below or through a Lombok builder, and read through Lombok getters. Lombok
 * @Data also adds equals, hashCode and toString over every field, and skips generating any setter
 * that is already written here. The builder and the all-args constructor take fields in
 * declaration order, so reordering the fields changes the constructor's parameter order.
 */
package net.misara.merchant.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class PayCompanyInfo implements Serializable {

    /**
     * Fixed serialization version; changing it makes streams written with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    @Getter
    private int id;
    @Getter
    private String name;
    @Getter
    private int code;

    @Getter
    private String subType;
    @Getter
    private String accountNo;
    @Getter
    private String accountName;
    @Getter
    private String accountPassword;
    /**
     * The rate and fee fields are boxed Integer, so they stay null when never set, while id and
     * code default to 0.
     */
    @Getter
    private Integer basicRate;

    @Getter
    private Integer fixedFee;

    @Getter
    private Integer maxFee;

    @Getter
    private Integer payRate;

    @Getter
    private String attribute;

    @Getter
    private String currency;
    
    @Getter
    private String currencyAdditional;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountPassword(String accountPassword) {
        this.accountPassword = accountPassword;
    }

    public void setBasicRate(Integer basicRate) {
        this.basicRate = basicRate;
    }

    public void setFixedFee(Integer fixedFee) {
        this.fixedFee = fixedFee;
    }

    public void setMaxFee(Integer maxFee) {
        this.maxFee = maxFee;
    }

    public void setPayRate(Integer payRate) {
        this.payRate = payRate;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
    
    public void setCurrencyAdditional(String currencyAdditional) {
        this.currencyAdditional = currencyAdditional;
    }
    
}
