package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrderRedis;
import net.misara.merchant.controller.payment.pay.IRequestPayData;

/**
 * QR code pre-create (alipay.acquire.precreate) request. The field names are the gateway's
 * parameter names; extend_params holds the sub-merchant data as JSON text.
 */
@Data
public class AliPayPreCreateRequestData implements IRequestPayData {

    private String service;
    private String partner;
    private String _input_charset;
    private String sign_type;
    private String sign;
    private String notify_url;
    private String timestamp;
    private String out_trade_no;
    private String subject;
    private String product_code;
    private String body;
    private String total_fee;
    private String currency;
    private String trans_currency;
    private String extend_params;

    /**
     * currency is the order currency. total_fee is priced in trans_currency: the CNY amount for an
     * order priced in CNY, otherwise the order amount in the order currency. Order amounts are in
     * cents, so 10250 gives "102.50".
     */
    public void setCurrencyAndFee(TransactionOrderRedis order) {
        this.currency = order.getCurrency();
        if (order.isShifoushicnm()) {
            this.trans_currency = CurrencyType.CNY.getDescEng();
            this.total_fee = new BigDecimal(order.getAmountCNY())
                    .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } else {
            this.trans_currency = order.getCurrency();
            this.total_fee = order.getAmount()
                    .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
    }

    /**
     * MD5 sign of the parameters with the key of the Alipay config whose account number is
     * partner; null when no such config is cached. The second argument is not used.
     */
    @Override
    public String generateSign(CurrencyType currency, String privateKey, String currencyAdditional) {
        String key = AlipaySign.md5Key(currency, partner, currencyAdditional);
        if (key == null) {
            return null;
        }
        return AlipaySign.generateSign(toParams(), key);
    }

    @Override
    public String SignKeyName() {
        return "sign";
    }

    private Map<String, String> toParams() {
        Map<String, String> params = new HashMap<>();
        params.put("service", service);
        params.put("partner", partner);
        params.put("_input_charset", _input_charset);
        params.put("notify_url", notify_url);
        params.put("timestamp", timestamp);
        params.put("out_trade_no", out_trade_no);
        params.put("subject", subject);
        params.put("product_code", product_code);
        params.put("body", body);
        params.put("total_fee", total_fee);
        params.put("currency", currency);
        params.put("trans_currency", trans_currency);
        params.put("extend_params", extend_params);
        return params;
    }
}
