/*
 * Lists the channels a transaction can come from, each with a lowercase label, and maps an
 * incoming label to a known one, falling back to web.
 */
package net.misara.common.domain;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum TransactionSourceEnum {
    WEB("web"), IOS("ios"), ANDROID("android"), MISARA_IOS("misara_ios"), MISARA_ANDROID("misara_android");

    private String desc;

    TransactionSourceEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Builds a new set of every label on each call, so a caller can change it without affecting
     * later calls.
     */
    public static Set<String> getAllTypes() {
        final Set<String> allTypes = new HashSet<>();
        final TransactionSourceEnum[] arr = TransactionSourceEnum.values();
        for (final TransactionSourceEnum item : arr) {
            allTypes.add(item.getDesc());
        }
        return allTypes;
    }

    /**
     * The match is exact and case-sensitive: "ios" is returned as is, while "IOS", null or blank
     * all yield "web".
     */
    public static String getSource(String source) {
        if(StringUtils.isNotBlank(source)) {
            Set<String> allSources = TransactionSourceEnum.getAllTypes();
            if(allSources.contains(source)) {
                return source;
            }
        }
        return WEB.getDesc();
    }
}
