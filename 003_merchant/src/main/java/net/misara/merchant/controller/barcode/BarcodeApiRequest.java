/*
 * Carries the barcode payment fields posted by a merchant and checks that all of them except
 * merchant_reference are present. It also turns its fields into a name-to-value map by reflection,
 * which the controller uses to recompute the signature.
 */
package net.misara.merchant.controller.barcode;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.merchant.controller.RequestBody;

import org.apache.commons.lang.StringUtils;

@Data
public class BarcodeApiRequest extends RequestBody {

    private String merchant_reference;

    private String  wallet_id;

    private String  user_id;

    private String amount;

    private String pay_code;

    private String signature;

    @Override
    public boolean checkData() {
        if (StringUtils.isBlank(user_id) || StringUtils.isBlank(wallet_id) ||
                StringUtils.isBlank(amount) || StringUtils.isBlank(pay_code) ||
                StringUtils.isBlank(signature)) {
            return false;
        }
        
        return true;
    }

    public Map<String, String> fieldsToMap() {
        Map<String, String> fieldsMap = new HashMap<String, String>();
        // getDeclaredFields returns only this class's own fields, not those of RequestBody, and in
        // no fixed order.
        Field[] fields = this.getClass().getDeclaredFields();
        try {
            for (Field f : fields) {
                // Null fields and empty strings are left out of the map, while whitespace-only
                // strings are kept.
                if (f.get(this) != null) {
                    String type = f.getGenericType().toString();
                    if ( type.indexOf("String") >= 0 ){
                        String ss = (String)f.get(this) ;
                        if ( ss == null || ss.isEmpty() ){
                            continue;
                        }
                        fieldsMap.put(f.getName(), ss);
                    } else {
                        fieldsMap.put(f.getName(), String.valueOf(f.get(this)));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // On an access failure the stack trace is printed and null is returned instead of a
            // partial map.
            return null;
        }
        return fieldsMap;
    }

    @Override
    public String toString() {
        // This replaces the toString that Lombok would generate, and it includes the signature.
        return "[merchant_reference=" + merchant_reference
               + ", wallet_id=" + wallet_id
               + ", user_id=" + user_id
               + ", amount=" + amount
               + ", pay_code=" + pay_code
               + ", signature=" + signature + "]";
    }
}
