package net.misara.merchant.controller.withdraw.requestbody;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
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
     * Collects this object's fields by name for signing. Null and empty strings are left out.
     * Returns null if a field cannot be read.
     */
    public Map<String, String> fieldsToMap() {
        Map<String, String> fieldsMap = new HashMap<>();
        // Only fields declared on this class are read, so anything inherited from RequestBody is
        // not part of the map.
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
