package net.misara.merchant.model;

import lombok.Data;

/**
 * A branch joined with its head bank or its address (FxBankMapper fills one set or the other).
 */
@Data
public class FxBankFull {

    private Integer id;
    private Integer headBankCode;
    private String headBankName;
    private Integer cityCode;
    private String bankCode;
    private String bankName;
    private String province;
    private String city;

}
