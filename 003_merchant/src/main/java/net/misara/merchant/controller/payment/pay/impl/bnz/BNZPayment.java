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
    public IUnifiedOrderResponse createOrder(IRequestPayData dcpbReq, String companyName, String notifyUrl) {
        return createOrder(dcpbReq, companyName, null, notifyUrl);
    }

    @Override
    public IUnifiedOrderResponse createOrder(IRequestPayData dcpbReq, String companyName, String returnUrl, String notifyUrl) {
        return null;
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String merchantNo) {
        OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(merchantNo);
        return Cache.getCompanyInfo(PaymentType.DD, currencyType, orgWallet.getCurrencyAdditional());
    }

    @Override
    public PaymentCompanyInfo getCompanyInfo(CurrencyType currencyType, String merchantNo, GatewaySubType gatewaySubType) {
        OrgWallet orgWallet = orgWalletMapper.getOrgWalletByCode(merchantNo);
        return Cache.getCompanyInfo(PaymentType.DD, currencyType, gatewaySubType, orgWallet.getCurrencyAdditional());
    }

}
