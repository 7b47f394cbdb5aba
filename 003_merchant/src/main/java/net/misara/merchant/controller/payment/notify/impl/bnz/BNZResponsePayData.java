/*
 * Result object that BNZNotify returns when a notification is handled without an exception. Every
 * interface method gives a fixed value: false for success and checkSign, and null for the order
 * ID, currency, MD5, amounts and rate. Callers can learn nothing from it beyond the object being
 * non-null.
 */
package net.misara.merchant.controller.payment.notify.impl.bnz;

import java.math.BigDecimal;

import lombok.Data;
import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

@Data
public class BNZResponsePayData implements IResponsePayData {

    private BNZTransactionData bnzTransactionData;

    @Override
    public boolean success() {
        return false;
    }

    @Override
    public String getOrderID() {
        return null;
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
    public boolean checkSign(CurrencyType currency,
                             String payeaseNo,
                             String currencyAdditional) {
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
