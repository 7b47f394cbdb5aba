package net.misara.merchant.model;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * A row of d_prepaid_wallet. Dates are read as dates, except the validity bounds, which callers
 * compare as "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class PrepaidWallet {

    private Integer id;
    private String code;
    private Integer businessId;
    private BigDecimal costRate;
    private BigDecimal creditAmount;
    private BigDecimal prepaidAmount;
    private String validFrom;
    private String validTo;
    /**
     * A JSON array of URLs, e.g. ["a","b"].
     */
    private String agreementUrl;
    private Date approveDate;
    private Date createDate;
    private Date modifyDate;

}
