/*
 * A branch with its head bank and city codes; code is text, unlike those two.
 */
package net.misara.merchant.model;

import lombok.Data;

/**
 * A row of s_fx_bank_item.
 */
@Data
public class FxBankBranch {

    private Integer id;
    private Integer headCode;
    private Integer cityCode;
    private String code;
    private String bankName;

}
