package net.misara.merchant.controller.payment.pay.impl.alipay;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.misara.common.model.TransactionOrderRedis;

/**
 * The fields that the browser requests (desktop and mobile) add: the return address, the price in
 * CNY, and the seller as secondary merchant.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class AlipayWebRequestData extends AlipayBaseRequestData {

    private String return_url;
    private String rmb_fee;
    private String supplier;
    private String secondary_merchant_id;
    private String secondary_merchant_name;
    private String secondary_merchant_industry;

    /**
     * Sets currency and the price from the order, whose amounts are in cents. An order priced in
     * CNY sends rmb_fee, any other total_fee; for example 10250 cents gives "102.50".
     */
    public void setCurrencyAndFee(TransactionOrderRedis order) {
        setCurrency(order.getCurrency());
        if (order.isShifoushicnm()) {
            this.rmb_fee = fee(new BigDecimal(order.getAmountCNY()));
        } else {
            setTotal_fee(fee(order.getAmount()));
        }
    }

    @Override
    protected Map<String, String> toParams() {
        Map<String, String> params = super.toParams();
        params.put("return_url", return_url);
        params.put("rmb_fee", rmb_fee);
        params.put("supplier", supplier);
        params.put("secondary_merchant_id", secondary_merchant_id);
        params.put("secondary_merchant_name", secondary_merchant_name);
        params.put("secondary_merchant_industry", secondary_merchant_industry);
        return params;
    }
}
