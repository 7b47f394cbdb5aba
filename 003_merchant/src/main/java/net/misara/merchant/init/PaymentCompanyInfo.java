package net.misara.merchant.init;

import java.util.List;
import java.util.Map;

import lombok.Data;
import net.misara.merchant.model.PayCompanyInfo;

/**
 * A pay company row as cached at startup: attributeMap is the parsed attribute JSON (appid,
 * mch_id, private_key, secret_key, gatewayurl, ...), currencies the comma-separated currency
 * list.
 */
@Data
public class PaymentCompanyInfo extends PayCompanyInfo {

    private Map<String, Object> attributeMap;
    private List<String> currencies;

}
