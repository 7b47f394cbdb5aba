package net.misara.merchant.controller.withdraw.requestbody;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

/**
 * A merchant's signed request to withdraw the money of one of its transactions.
 */
@Data
public class WithdrawRequest extends RequestBody {

    // transaction order id
    private String id;

    // CurrencyType id
    private Integer currency;

    private BigDecimal amount;

    private String reference;

    private String signature;

    /**
     * id, currency, amount and signature are required; reference is optional.
     */
    @Override
    public boolean checkData() {
        if (StringUtils.isBlank(id) || currency == null || amount == null || StringUtils.isBlank(signature)) {
            return false;
        }
        return true;
    }

    /**
     * This object's own fields by name for signing (see MisaraSign.getAllFields); null values are
     * left out, and MisaraSign.sign leaves out empty ones.
     */
    public Map<String, String> fieldsToMap() {
        return MisaraSign.getAllFields(this);
    }
}
