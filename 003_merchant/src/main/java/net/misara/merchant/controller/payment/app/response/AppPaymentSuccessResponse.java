/*
 * Serializable payment-success result with a title, amounts, info entries, button text and
 * actions, share data and a raffle.
 */
package net.misara.merchant.controller.payment.app.response;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.misara.common.model.AppRaffleDO;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * signature for callers.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AppPaymentSuccessResponse implements Serializable {

    private String title;

    private BigDecimal totalAmount;

    private BigDecimal originalAmount;

    private List<AppPaymentSuccessInfo> info;

    private String buttonText;

    private String buttonAction;

    private List<String> buttonActions;

    private AppShareDataResponse shareData;

    private AppRaffleDO raffle;

}
