package net.misara.merchant.controller.payment.pay;

import java.io.UnsupportedEncodingException;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.PaymentCompanyInfo;

/**
 * Common contract for a payment channel: parameter, permission and bank checks, request building,
 * and order creation. Overloads add tradeType or gatewaySubType for channels that distinguish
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

    IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String payeaseNo, String currencyAdditional);

    IUnifiedOrderResponse createOrder(IRequestPayData requestPayData, String payeaseNo, String currencyAdditional, String tradeType);

    PaymentCompanyInfo getCompanyInfo(CurrencyType currency, String currencyAdditional);

    PaymentCompanyInfo getCompanyInfo(CurrencyType currency, String currencyAdditional, GatewaySubType gatewaySubType);
}
