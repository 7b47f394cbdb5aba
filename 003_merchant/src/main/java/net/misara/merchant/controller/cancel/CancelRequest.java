/*
 * Holds the body of the merchant cancel call: the user, the order identifiers and a signature.
 * checkData gates the request before any lookup, and fieldsToMap yields the field map that
 * CancelController signs with the merchant key to check the signature.
 */
package net.misara.merchant.controller.cancel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

/**
 * RequestBody of cancel
 */
@Data
public class CancelRequest extends RequestBody {
    private String order_id;

    private String user_id;

    private String merchant_reference;

    private String signature;

    /**
     * A request is valid only with user_id and signature present and at least one of
     * merchant_reference or order_id, so one carrying just order_id passes.
     */
    @Override
    public boolean checkData() {
        if (StringUtils.isBlank(user_id)
                || (StringUtils.isBlank(merchant_reference) && StringUtils.isBlank(order_id))
                || StringUtils.isBlank(signature)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the fields declared on the runtime class by reflection, skipping nulls and empty
     * strings, and keys each by its Java field name, such as merchant_reference. The signature is
     * itself one of these fields.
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
                // String-typed fields are recognised by their type name; a field of any other type
                // would be stored through String.valueOf.
                if (type.indexOf("String") >= 0) {
                    String ss = (String) f.get(this);
                    if (ss != null && !ss.isEmpty()) {
                        fieldsMap.put(f.getName(), ss);
                    }
                } else {
                    fieldsMap.put(f.getName(), String.valueOf(f.get(this)));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // A reflection failure yields null instead of a partial map.
            return null;
        }
        return fieldsMap;
    }


    public String getOrder_id() {
        return order_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getMerchant_reference() {
        return merchant_reference;
    }

    public String getSignature() {
        return signature;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setMerchant_reference(String merchant_reference) {
        this.merchant_reference = merchant_reference;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
