/*
 * Gives a parsed gateway payment notification a common shape, so callers can test its outcome,
 * verify its signature, and read the order, currency and money figures.
 */
package net.misara.merchant.controller.payment.pay;

import java.math.BigDecimal;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrder;

public interface IResponsePayData {

    boolean success();

    // 商家orderid
    String getOrderID();

    CurrencyType getFeeType();

    String getMD5();

    boolean checkSign(CurrencyType currency, String payeaseNo, String currencyAdditional);

    BigDecimal getAmount();

    BigDecimal getPayAmountCNY();

    BigDecimal getRate(TransactionOrder transactionOrder);
}
