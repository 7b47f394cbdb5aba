package net.misara.merchant.service;

import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.PaymentGateway;

/**
 * Fetch Payement GateWay Information.
 *
 */
public interface IGateWayDataModule {

    /**
     * Get PaymentGateway By DbName.
     * @param gateway
     * @return
     */
    PaymentGateway getPaymentIdByGateway(String gateway);

    /**
     * Get GateWayAppid By Gateway
     * @param paymentCompanyInfo
     * @return
     */
    String getGatewayAPPID(PaymentCompanyInfo paymentCompanyInfo);

    /**
     * Get GateWayMcId By Gateway
     * @param paymentCompanyInfo
     * @return
     */
    String getGatewayMchID(PaymentCompanyInfo paymentCompanyInfo);

    /**
     * Get GateWayNotifyUrl By Gateway
     * @param paymentCompanyInfo
     * @return
     */
    String getGatewayNotifyUrl(PaymentCompanyInfo paymentCompanyInfo);
}
