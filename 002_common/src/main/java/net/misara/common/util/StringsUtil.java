/*
 * Static string helpers: one turns an underscore-separated constant name into capitalized words,
 * one parses a JSON array into a list of non-blank strings, and one cuts text to a maximum length.
 */
package net.misara.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StringsUtil {

    /**
     * Splits on each underscore, then lowercases and capitalizes each piece and joins them with
     * single spaces, so "SPOT_PAY" becomes "Spot Pay"; a null argument throws.
     */
    public static String enumTypeToString(String enumString) {
        String string = "";
        String[] strings = enumString.split("([_])");
        for (int i = 0; i < strings.length; i++) {
            string += StringUtils.capitalize(strings[i].toLowerCase()) + (i == strings.length - 1 ? "" : " ");
        }
        return string;
    }

    /**
     * Blank input and any parse failure both give null instead of an exception; blank entries are
     * dropped from a parsed array, so ["a"," "] gives ["a"].
     */
    public static List<String> jsonArrayToStringList(String json) {
        try {
            if (StringUtils.isBlank(json)) {
                return null;
            }
            Gson gson = new Gson();
            Type listType = new TypeToken<List<String>>() {}.getType();
            List<String> strList = gson.fromJson(json, listType);
            strList = io.vavr.collection.List.ofAll(strList).filter(StringUtils::isNotBlank).toJavaList();
            return strList;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Blank text gives null, not the text itself; otherwise text longer than length is cut to its
     * first length characters.
     */
    public static String subStringIfNeeded(String text, int length) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        if (text.length() <= length) {
            return text;
        }
        return text.substring(0, length);
    }
}
