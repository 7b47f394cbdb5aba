package net.misara.merchant.controller.refund;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

/**
 * RequestBody of refund. Field names are the map keys of fieldsToMap, so renaming a field changes
 * what gets signed.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class RefundRequest extends RequestBody {

    private String user_id;

    private String order_id;

    private String merchant_reference;

    private String reference;

    private BigDecimal refund_amount;

    private String signature;

    /**
     * Valid only with a user id, an order id, a refund amount and a signature. A blank value
     * counts as missing; merchant_reference and reference are optional.
     */
    @Override
    public boolean checkData() {
        return !(StringUtils.isBlank(user_id)
                || StringUtils.isBlank(order_id)
                || refund_amount == null
                || StringUtils.isBlank(signature));
    }

    /**
     * This object's own fields by name for signing (see MisaraSign.getAllFields); null values are
     * left out, and MisaraSign.sign leaves out empty ones.
     */
    public Map<String, String> fieldsToMap() {
        return MisaraSign.getAllFields(this);
    }
}
