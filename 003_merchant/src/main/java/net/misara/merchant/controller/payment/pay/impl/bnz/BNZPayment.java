/*
 * Implements the BNZ payment interfaces with little behavior of their own. The check and payment
 * methods report false, request data and order creation return null, and the three-argument
 * createOrder forwards to the four-argument one with a null returnUrl. The working path is
 * getCompanyInfo: it loads the organization wallet for the account code and asks Cache for company
 * info under PaymentType.DD, the given currency and the wallet's currencyAdditional. A second
 * overload also narrows the lookup by gateway subtype.
 */
package net.misara.merchant.controller.payment.pay.impl.bnz;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.GatewaySubType;
import net.misara.common.domain.PaymentType;
import net.misara.common.model.OrgWallet;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.pay.IBNZPayment;
import net.misara.merchant.controller.payment.pay.IPayment;
import net.misara.merchant.controller.payment.pay.IRequestPayData;
import net.misara.merchant.controller.payment.pay.IUnifiedOrderResponse;
import net.misara.merchant.controller.payment.schema.RequestGatewayData;
import net.misara.merchant.init.Cache;
import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.repository.OrgWalletMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BNZPayment implements IBNZPayment, IPayment {

    /**
     * Resolves an accountId to its OrgWallet for the company info lookups.
     */
    @Autowired
    private OrgWalletMapper orgWalletMapper;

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
    public IRequestPayData getRequestPayData(TransactionOrderRedis order, RequestGatewayData requestGatewayData) {
        return null;
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData dcpbReq, String gatewayUrl, String primaryCurrency) {
        // Passing a null returnUrl lets both overloads go through the same method.
        return createOrder(dcpbReq, gatewayUrl, null, primaryCurrency);
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData dcpbReq, String gatewayUrl, String returnUrl, String primaryCurrency) {
        return null;
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId) {
        // accountId is used as a wallet code, and a wallet must exist for it, since
        // currencyAdditional is read from the result without a check.
        OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(accountId);
        return Cache.getCompanyInfo(PaymentType.DD, currencyType, orgWallet.getCurrencyAdditional());
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String accountId, GatewaySubType gatewaySubType) {
        OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(accountId);
        // Same lookup as the overload above, but Cache is also keyed by gatewaySubType.
        return Cache.getCompanyInfo(PaymentType.DD, currencyType, gatewaySubType, orgWallet.getCurrencyAdditional());
    }

}
