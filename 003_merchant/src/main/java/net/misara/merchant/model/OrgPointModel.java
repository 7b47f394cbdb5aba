package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A row of d_organisation_point: the points an organisation holds.
 */
@Data
public class OrgPointModel {

    private Integer org_id;
    private BigDecimal point;

}
