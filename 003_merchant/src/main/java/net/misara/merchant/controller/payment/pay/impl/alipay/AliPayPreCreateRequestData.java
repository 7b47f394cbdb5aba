package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.misara.common.domain.CurrencyType;
import net.misara.common.model.TransactionOrderRedis;

/**
 * QR code pre-create (alipay.acquire.precreate) request. The field names are the gateway's
 * parameter names; extend_params holds the sub-merchant data as JSON text.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AliPayPreCreateRequestData extends AlipayBaseRequestData {

    private String timestamp;
    private String trans_currency;
    private String extend_params;

    /**
     * currency is the order currency. total_fee is priced in trans_currency: the CNY amount for an
     * order priced in CNY, otherwise the order amount in the order currency. Order amounts are in
     * cents, so 10250 gives "102.50".
     */
    public void setCurrencyAndFee(TransactionOrderRedis order) {
        setCurrency(order.getCurrency());
        if (order.isShifoushicnm()) {
            this.trans_currency = CurrencyType.CNY.getDescEng();
            setTotal_fee(fee(new BigDecimal(order.getAmountCNY())));
        } else {
            this.trans_currency = order.getCurrency();
            setTotal_fee(fee(order.getAmount()));
        }
    }

    @Override
    protected Map<String, String> toParams() {
        Map<String, String> params = super.toParams();
        params.put("timestamp", timestamp);
        params.put("trans_currency", trans_currency);
        params.put("extend_params", extend_params);
        return params;
    }
}
