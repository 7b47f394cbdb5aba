/*
 * Configuration lookups: payment gateways and currencies keyed by integer id, and PayEase company
 * lists grouped by string key.
 */
package net.misara.merchant.service;

import java.util.List;
import java.util.Map;

import net.misara.common.domain.SimplePayEaseCompanyInfo;

public interface ConfigService {

    Map<Integer,String> getAllPaymentGateways();

    Map<String, List<SimplePayEaseCompanyInfo>> getPayEaseCompanies();

    Map<Integer, String> getAllCurrency();

    String getCurrencyById(Integer currencyId);


}
