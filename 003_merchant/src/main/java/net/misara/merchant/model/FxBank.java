package net.misara.merchant.model;

import lombok.Data;

/**
 * A row of s_fx_head_bank.
 */
@Data
public class FxBank {

    private Integer id;
    private Integer code;
    private String name;

}
