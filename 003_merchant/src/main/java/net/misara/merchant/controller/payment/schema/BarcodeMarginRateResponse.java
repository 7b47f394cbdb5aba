package net.misara.merchant.controller.payment.schema;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.merchant.controller.ResponseBody;

@Data
@EqualsAndHashCode(callSuper = false)
public class BarcodeMarginRateResponse extends ResponseBody {

    private List<MarginRate> result;

    /**
     * Margin (as a percentage) and FX rate of one gateway; either is null when its lookup failed.
     */
    @Data
    public static class MarginRate {
        private String gateway;
        private BigDecimal margin;
        private BigDecimal rate;
    }
}
