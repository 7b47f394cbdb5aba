package net.misara.merchant.controller.payment.pay;

import java.io.UnsupportedEncodingException;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.PaymentCompanyInfo;

/**
 * Common contract for a payment channel: parameter, permission and bank checks, request building,
 * and order creation. Overloads add a returnUrl or a gatewaySubType for channels that use
 * them.
 */
public interface IPayment {

    boolean checkParam();

    boolean checkPermission();

    boolean checkBank();

    boolean doPayment();

    /**
     * May throw while encoding request fields.
     */
    IRequestPayData getRequestPayData(TransactionOrderRedis transactionOrder,
                                      RequestGatewayData requestGatewayData)
            throws UnsupportedEncodingException;

    IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String primaryCurrency);

    IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String gatewayUrl, String returnUrl, String primaryCurrency);

    PaymentCompanyInfo getCompanyInfo(CurrencyType currency, String accountId);

    PaymentCompanyInfo getCompanyInfo(CurrencyType currency, String accountId, GatewaySubType gatewaySubType);
}
