/*
 * Links a head bank code and a city code to a province, city and area name.
 */
package net.misara.merchant.model;

import lombok.Data;

/**
 * A row of s_fx_bank_address.
 */
@Data
public class FxBankAddress {

    private Integer id;
    private Integer headBankCode;
    private Integer cityCode;
    private String province;
    private String city;
    private String area;

}
