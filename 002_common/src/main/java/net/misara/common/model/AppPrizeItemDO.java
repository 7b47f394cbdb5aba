package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * A row of d_app_prize_items. Dates are UTC "yyyy-MM-dd HH:mm:ss" text and stay null until the
 * step happens.
 */
@Data
public class AppPrizeItemDO implements Serializable {
    private int id;
    private Integer prizeId;
    private String pin;
    private String userId;
    private String transactionId;
    private String issueDate;
    private String activationDate;
    private String redeemDate;
    private Boolean enabled;
    private Boolean deleted;
    private String createDate;
    private String modifyDate;
}
