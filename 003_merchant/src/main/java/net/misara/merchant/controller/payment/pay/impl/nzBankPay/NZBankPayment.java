/*
 * Payment handler that returns false from every check method and doPayment, and null from request
 * building, both createOrder overloads and both getCompanyInfo overloads.
 */
package net.misara.merchant.controller.payment.pay.impl.nzBankPay;

import java.io.UnsupportedEncodingException;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.PaymentCompanyInfo;

public class NZBankPayment implements IPayment {
    @Override
    public boolean checkParam() {
        return false;
    }

    @Override
    public boolean checkPermission() {
        return false;
    }

    @Override
    public boolean checkBank() {
        return false;
    }

    @Override
    public boolean doPayment() {
        return false;
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String primaryCurrency) {
        return null;
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String returnUrl, String primaryCurrency) {
        return null;
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId) {
        return null;
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId, GatewaySubType gatewaySubType) {
        return null;
    }

    /**
     * Declares UnsupportedEncodingException but returns null without encoding anything, so callers
     * still have to handle the checked exception.
     */
    @Override
    public IRequestPayData getRequestPayData(TransactionOrderRedis order, RequestGatewayData request) throws UnsupportedEncodingException {
        return null;
    }
}
