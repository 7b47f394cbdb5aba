/*
 * Looks up PaymentGateway records through PaymentGatewayMapper and reads the notify URL, app id
 * and merchant id from a PaymentCompanyInfo attribute map by fixed keys.
 */
package net.misara.merchant.service.impl;

import net.misara.merchant.init.PaymentCompanyInfo;
import net.misara.merchant.model.PaymentGateway;
import net.misara.merchant.repository.PaymentGatewayMapper;
import net.misara.merchant.service.IGateWayDataModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CGateWayDataModule implements IGateWayDataModule {

    @Autowired
    private PaymentGatewayMapper paymentGatewayMapper;
	
	@Override
	public PaymentGateway getPaymentIdByGateway(String gateway) {
		// Returns the mapper's result unchanged, with no caching or null handling.
		return paymentGatewayMapper.getPaymentIdByGateway(gateway);
	}
	
	@Override
	public String getGatewayNotifyUrl(PaymentCompanyInfo companyInfo) {
		// If the map has no entry for the key, get returns null and toString throws a
		// NullPointerException, which nothing here catches.
		return companyInfo.getAttributeMap().get("notify_url").toString();
	}
	
	@Override
	public String getGatewayAPPID(PaymentCompanyInfo companyInfo) {
		return companyInfo.getAttributeMap().get("appid").toString();
	}
	
	@Override
	public String getGatewayMchID(PaymentCompanyInfo companyInfo) {
		return companyInfo.getAttributeMap().get("mch_id").toString();
	}
}
