/*
 * Gateway handler registered under the bean name flo2cashPayment; only getCompanyInfo does real
 * work. It resolves the account's wallet through OrgWalletMapper, then reads cached company
 * settings for FLO2CASH keyed by currency, optional gateway subtype and the wallet's
 * currencyAdditional value. The check methods and doPayment return false, both createOrder
 * overloads return null and queryPaymentOrder does nothing. A caller therefore gets only a
 * configuration lookup and an empty request object from it.
 */
package net.misara.merchant.controller.payment.pay.impl.flo2cash;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.pay.IFlo2cashPayment;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.repository.OrgWalletMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("flo2cashPayment")
public class Flo2cashPayment implements IPayment, IFlo2cashPayment {
    /**
     * Used only to fetch the wallet whose currencyAdditional value picks the cache entry.
     */
    @Autowired
    private OrgWalletMapper orgWalletMapper;

    @Override
    public void queryPaymentOrder(TransactionOrderRedis order) {

    }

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
        // Returns a new, unfilled request object; neither the order nor the request is read.
        return new Flo2cashRequestData();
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

        // A wallet the mapper cannot find for accountId gives null here, and the next line then
        // throws NullPointerException.
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.FLO2CASH, currencyType, wallet.getCurrencyAdditional());
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId, GatewaySubType gatewaySubType) {

        // Same lookup as the overload above, with gatewaySubType added to the cache key.
        OrgWallet wallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.FLO2CASH, currencyType, gatewaySubType, wallet.getCurrencyAdditional());
    }
}
