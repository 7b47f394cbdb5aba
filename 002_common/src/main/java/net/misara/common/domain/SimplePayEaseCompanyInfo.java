package net.misara.common.domain;

import lombok.Data;

/**
 * The account number and name of a pay company, as listed to merchants.
 */
@Data
public class SimplePayEaseCompanyInfo {
    private String accountNo;
    private String name;
}
