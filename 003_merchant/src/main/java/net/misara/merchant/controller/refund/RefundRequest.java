package net.misara.merchant.controller.refund;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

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
     * Collects this object's fields by name for signing. Null and empty strings are left out;
     * refund_amount goes in through String.valueOf, so its scale is kept as sent. Returns null if a
     * field cannot be read.
     */
    public Map<String, String> fieldsToMap() {
        Map<String, String> fieldsMap = new HashMap<>();
        Field[] fields = getClass().getDeclaredFields();
        try {
            for (Field f : fields) {
                if (f.get(this) == null) {
                    continue;
                }
                String type = f.getGenericType().toString();
                if (type.indexOf("String") >= 0) {
                    String ss = (String) f.get(this);
                    if (!ss.isEmpty()) {
                        fieldsMap.put(f.getName(), ss);
                    }
                } else {
                    fieldsMap.put(f.getName(), String.valueOf(f.get(this)));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
        return fieldsMap;
    }
}
