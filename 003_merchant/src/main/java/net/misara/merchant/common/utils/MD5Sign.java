/*
 * Signs an object by collecting its non-empty fields as name=value pairs, sorting them, joining
 * them with "&", appending the key and taking the uppercase MD5 hex digest.
 */
package net.misara.merchant.common.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import net.misara.common.util.WXAppField;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Sign {
    /***
     * 给定任意一个对象， 将其非空字段转化成签名
     * 排序， 配合type
     * @param obj
     * @param key
     * @param signKeyName
     * @return
     */
    public static String countMD5(Object obj, final String key, final String signKeyName) {
        ArrayList<String> items = new ArrayList<String>();
        // Only fields declared on the object's own class count; inherited fields are not signed.
        Field[] fields = obj.getClass().getDeclaredFields();
        try {
            for (Field f : fields) {
                f.setAccessible(true);
                // Null fields and the field named by signKeyName are left out, so the signature
                // never covers itself.
                if(f.get(obj) != null && !f.getName().equals(signKeyName)){
                    String type = f.getGenericType().toString();
                    String fName = f.getName();
                    if(f.isAnnotationPresent(WXAppField.class)){
                        // The annotated name replaces the Java field name in the pair.
                        fName = f.getAnnotation(WXAppField.class).name();
                    }
                    // String-typed fields holding an empty string are skipped as well; other types
                    // use their toString value.
                    if(type.contains("String")){  // 空字符串不参与签名
                        String ss = (String)f.get(obj);
                        if (ss != null && !ss.isEmpty()) {
                            items.add(fName + "=" + f.get(obj));
                        }
                    }else{
                        items.add(fName + "=" + f.get(obj));
                    }
                }
            }

            // Sorting the whole "name=value" strings orders pairs by name, so field declaration
            // order does not change the result.
            Collections.sort(items);


        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return "";
        }

        StringBuffer tmpStringBuffer = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            tmpStringBuffer.append(items.get(i));
            // not appending "&" at the end of strTempParams
            if (i != items.size() - 1)
                tmpStringBuffer.append("&");
        }
        // For fields a=1 and b="x" with key "k", the digest input is "a=1&b=x&key=k"; with no
        // signable fields it is "&key=k".
        String strTempParams = tmpStringBuffer.toString() + "&key=" + key;

        return DigestUtils.md5Hex(strTempParams).toUpperCase();
    }

    public static boolean checkMD5(Object obj, String md5, String signKeyName) {
        return false;
    }

    public static boolean checkMD5(String json, String md5, String signKeyName) {
        return false;
    }


}
