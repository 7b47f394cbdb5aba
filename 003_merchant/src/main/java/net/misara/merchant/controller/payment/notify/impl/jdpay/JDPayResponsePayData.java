/*
 * Implements IResponsePayData with constant results: success and checkSign always return false,
 * and every other method returns null. Code that tests those two methods will therefore never
 * accept this data as paid or signed, and reads of order id, currency, amount or rate yield null.
 */
package net.misara.merchant.controller.payment.notify.impl.jdpay;

import java.math.BigDecimal;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

public class JDPayResponsePayData implements IResponsePayData {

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
    public boolean checkSign(CurrencyType currency, String payeaseNo, String currencyAdditional) {
        return false;
    }

    @Override
    public BigDecimal getAmount() {
        return null;
    }

    @Override
    public BigDecimal getPayAmountCNY(){
        return null;
    }

    @Override
    public BigDecimal getRate(TransactionOrder txn) {
        return null;
    }
}
