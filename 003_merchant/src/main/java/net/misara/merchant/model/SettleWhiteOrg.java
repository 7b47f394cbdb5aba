package net.misara.merchant.model;

import lombok.Data;

/**
 * A row of d_settle_white_org: an organisation on the settlement white list.
 */
@Data
public class SettleWhiteOrg {

    private Integer id;
    private Integer orgId;
    private String createDate;
    private String modifyDate;

}
