/*
 * Spring service that does no work: every check method and doPayment return false, and
 * getRequestPayData and both overloads of createOrder and getCompanyInfo return null.
 * queryPaymentOrder has an empty body, and the class holds no fields or injected dependencies, so
 * any caller must handle null results from it.
 */
package net.misara.merchant.controller.payment.pay.impl.jdpay;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.pay.IJdPayPayment;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.PaymentCompanyInfo;

import org.springframework.stereotype.Service;

/**
 * Registered without an explicit name, so Spring derives the bean name from the class name,
 * jdPayPayment.
 */
@Service
public class JdPayPayment implements IPayment, IJdPayPayment {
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
    public IRequestPayData getRequestPayData(TransactionOrderRedis order, RequestGatewayData request) {
        // Returns null rather than a JdPayRequestPayData, so no part of the order reaches a
        // request object.
        return null;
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

    @Override
    public void queryPaymentOrder(TransactionOrderRedis order) {
    }
}
