/*
 * Holds the channel exchange rates returned for a rate query, plus an MD5 sign over them. setRates
 * fills the online and off rates from two lists by each entry's source type, then computes sign
 * from the online rates and the caller's key; the margin fields and flags are set separately
 * through the Lombok setters.
 */
package net.misara.merchant.controller.payment.schema;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.FxRate;

import org.apache.commons.codec.digest.DigestUtils;

@Data
public class QueryRateResponse extends ResponseBody {

    private BigDecimal alipay;

    private BigDecimal alipay_off;

    private BigDecimal wechat;

    private BigDecimal wechat_off;

    private BigDecimal onlineBank;

    private BigDecimal onlineBank_off;

    private BigDecimal margin_wechat;

    private BigDecimal margin_alipay;

    Boolean is_merchant_pays_margin_wechat;

    Boolean is_merchant_pays_margin_alipay;

    private String sign;

    public void setRates(List<FxRate> fxRates, List<FxRate> fxRatesOff,String apiKey) {
        for (FxRate fxRate : fxRates) {

            final String sourceType = fxRate.getSourceType();

            // A later entry with the same source type overwrites an earlier one, and unknown types
            // are ignored; a null source type makes the switch throw NullPointerException.
            switch (sourceType) {
                case "PAYEASE":
                    onlineBank = fxRate.getRate();
                    break;
                case "ALIPAY":
                    alipay = fxRate.getRate();
                    break;
                case "WECHAT":
                    wechat = fxRate.getRate();
                    break;
                default:
                    break;
            }
        }

        for (FxRate fxRate : fxRatesOff) {

            final String sourceType = fxRate.getSourceType();

            switch (sourceType) {
                case "PAYEASE":
                    onlineBank_off = fxRate.getRate();
                    break;
                case "ALIPAY":
                    alipay_off = fxRate.getRate();
                    break;
                case "WECHAT":
                    wechat_off = fxRate.getRate();
                    break;
                default:
                    break;
            }
        }

        // Only the three online rates enter the digest, and an unset rate is written as null, e.g.
        // alipay=6.5&onlineBank=null&wechat=6.4&apiKey=k.
        String text =  "alipay=" + alipay + "&onlineBank=" + onlineBank + "&wechat=" + wechat + "&apiKey=" + apiKey;
        this.sign = DigestUtils.md5Hex(text);
    }
}
