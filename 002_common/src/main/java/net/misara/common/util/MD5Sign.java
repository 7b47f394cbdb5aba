/*
 * Builds an MD5 signature from an object's fields by reflection.
 */
package net.misara.common.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Sign {

    /**
     * Only fields declared on the runtime class are read, not inherited ones. Null fields, the
     * field named signKeyName and empty String fields are skipped. Other values use their
     * toString. The "name=value" items are sorted, joined with "&", given "&key=" plus the key and
     * hashed to uppercase hex. For example a="x", b=2 and key K sign "a=x&b=2&key=K". An
     * IllegalAccessException returns "".
     */
    public static String countMD5(Object obj, String key, String signKeyName){

        List<String> items = new ArrayList<String>();
        Field[] fields = obj.getClass().getDeclaredFields();
        try
        {
            for (Field f : fields)
            {
                f.setAccessible(true);
                if (f.get(obj) != null && !f.getName().equals(signKeyName))
                {
                    String type = f.getGenericType().toString();
                    // Any field whose generic type text contains "String" takes this branch.
                    if (type.indexOf("String") >= 0)
                    {
                        String ss = (String) f.get(obj);
                        if (ss != null && !ss.isEmpty())
                        {
                            items.add(f.getName() + "=" + f.get(obj));
                        }
                    }
                    else
                    {
                        items.add(f.getName() + "=" + f.get(obj));
                    }
                }
            }

            // Sorting the whole "name=value" text gives an order that does not depend on field
            // declaration order.
            Collections.sort(items);
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();

            return "";
        }

        StringBuffer tmpStringBuffer = new StringBuffer();
        for (int i = 0; i < items.size(); i++)
        {
            tmpStringBuffer.append(items.get(i));
            if (i != items.size() - 1)
            {
                tmpStringBuffer.append("&");
            }
        }

        String strTempParams = tmpStringBuffer.toString() + "&key=" + key;
        return DigestUtils.md5Hex(strTempParams).toUpperCase();
    }


    public static boolean checkMD5(String json, String md5, String signKeyName){
        return false;
    }

    public static boolean checkMD5(Object obj, String md5, String signKeyName){
        return false;
    }
}
