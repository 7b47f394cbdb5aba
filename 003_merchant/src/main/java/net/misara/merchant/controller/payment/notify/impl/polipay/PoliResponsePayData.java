/*
 * Wraps the PoliTransactionData that PoliNotify fetched from POLi and presents it as pay data.
 * Success means the POLi status code is "Completed", and the order ID is the record's
 * MerchantData. Currency, MD5, amounts and rate come back null and checkSign returns false, so
 * only the status and order ID carry information.
 */
package net.misara.merchant.controller.payment.notify.impl.polipay;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

@Data
public class PoliResponsePayData implements IResponsePayData {
    private PoliTransactionData poliTransactionData;

    @Override
    public boolean success() {
        // poliTransactionData must be set first, as PoliNotify does, and its status code must not
        // be null; the comparison is exact and case-sensitive.
        return poliTransactionData.getTransactionStatusCode().equals("Completed");
    }

    @Override
    public String getOrderID() {
        return poliTransactionData.getMerchantData();
    }

    @Override
    public CurrencyType getFeeType() {
        return null;
    }

    @Override
    public String getMD5() {
        return null;
    }

    @Override
    public boolean checkSign(CurrencyType currency, String payeaseNo, String currencyAdditional) {
        return false;
    }

    @Override
    public BigDecimal getAmount() {
        return null;
    }

    @Override
    public BigDecimal getPayAmountCNY() {
        return null;
    }

    @Override
    public BigDecimal getRate(TransactionOrder txn) {
        return null;
    }
}
