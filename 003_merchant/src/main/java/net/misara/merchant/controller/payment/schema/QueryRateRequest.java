/*
 * Carries a rate query's user, wallet, request time and signature; checkData requires the three
 * strings to be non-blank, and fieldsToMap turns this class's own set fields into string pairs
 * keyed by field name.
 */
package net.misara.merchant.controller.payment.schema;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class QueryRateRequest extends RequestBody {

    private String user_id;

    private String wallet_id;

    private Long request_time;

    private String signature;

    @Override
    public boolean checkData() {
        return !(StringUtils.isBlank(user_id) || StringUtils.isBlank(wallet_id) || StringUtils.isBlank(signature));
    }

    /**
     * Reads only fields declared in this class, not inherited ones, and leaves out null fields and
     * empty strings, so a request with request_time unset yields at most user_id, wallet_id and
     * signature. Returns null if a field cannot be read.
     */
    public Map<String, String> fieldsToMap() {
        Map<String, String> fieldsMap = new HashMap<>();

        Field[] fields = this.getClass().getDeclaredFields();
        try {
            for (Field f : fields) {
                if (f.get(this) != null) { // 判断字段是否为空
                    String type = f.getGenericType().toString();
                    if (type.indexOf("String") >= 0) {
                        String ss = (String) f.get(this);
                        if (ss != null && !ss.isEmpty()) {
                            fieldsMap.put(f.getName(), ss);
                        }
                    } else if (request_time != null) {
                        fieldsMap.put(f.getName(), String.valueOf(f.get(this)));
                    }
                }
            }
            return fieldsMap;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
