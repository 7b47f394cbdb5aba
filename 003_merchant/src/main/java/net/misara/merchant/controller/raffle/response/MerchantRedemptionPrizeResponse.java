package net.misara.merchant.controller.raffle.response;

import java.math.BigDecimal;

import lombok.Data;

/**
 * An issued prize item, with the prize and raffle it belongs to.
 */
@Data
public class MerchantRedemptionPrizeResponse {

    // prize item id
    private Integer id;

    // prize type
    private Integer type;

    private String pin;

    private String transactionId;

    private String userId;

    private String issueDate;

    private String activationDate;

    private String redeemDate;

    // raffle title
    private String raffle;

    // prize title
    private String title;

    private String imageUrl;

    private BigDecimal value;

    private String sponsor;

    private String conditions;

    private String startDate;

    private String endDate;
}
