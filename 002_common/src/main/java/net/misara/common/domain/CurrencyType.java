/*
 * Lists the supported currencies, each with a numeric id, a Chinese description, an uppercase
 * English code and a time zone name, and offers lookups between ids, codes and constants. Ids do
 * not follow declaration order: CNY is declared first but has id 5, so code that needs id order
 * must sort. getAllFxRateNames pairs every other currency with CNY to name rate entries.
 */
package net.misara.common.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum CurrencyType {

    CNY(5, "人民币", "CNY", "Asia/Shanghai"),

    NZD(1, "纽币", "NZD", "Pacific/Auckland"),

    AUD(2, "澳币", "AUD", "Australia/Sydney"),

    USD(3, "美元", "USD", "America/Los_Angeles"),

    SGD(4, "新加坡币", "SGD", "Asia/Shanghai"),

    GBP(6, "英镑", "GBP", "Asia/Shanghai"),

    EUR(7, "欧元", "EUR", "Asia/Shanghai"),

    AED(8, "迪拜", "AED", "Asia/Shanghai"),

    BTC(9, "比特币", "BTC", "Pacific/Auckland"),

    LTC(10, "莱特币", "LTC", "Pacific/Auckland"),

    USDT(11, "泰达币", "USDT", "Pacific/Auckland"),

    LTCT(12, "莱特币测试", "LTCT", "Pacific/Auckland");

    private int id;

    private String desc;

    //英文描述(全大写)
    private String descEng;

    /**
     * Region-style time zone name such as "Pacific/Auckland". Several currencies share
     * "Asia/Shanghai".
     */
    private String timeZone;

    private CurrencyType(int id, String desc, String descEng, String timeZone) {
        this.id = id;
        this.desc = desc;
        this.descEng = descEng;
        this.timeZone = timeZone;
    }

    /**
     * Builds a fresh HashMap from id to constant on each call, so 1 maps to NZD. Since every id is
     * distinct, each constant gets its own entry.
     */
    public static Map<Integer, CurrencyType> getEnumMap() {
        CurrencyType[] enums = CurrencyType.values();
        Map<Integer, CurrencyType> m = new HashMap<>();
        int c = CurrencyType.values().length;
        for (int i = 0; i < c; i++) {
            m.put(enums[i].id, enums[i]);
        }
        return m;
    }

    /**
     * Unboxes id, so null throws NullPointerException. An unknown id such as 99 returns null,
     * while 3 returns "USD".
     */
    public static String getEnumDescEng(Integer id) {
        CurrencyType[] enums = CurrencyType.values();
        int c = CurrencyType.values().length;
        for (int i = 0; i < c; i++) {
            if (enums[i].id == id.intValue()) {
                return enums[i].descEng;
            }
        }
        return null;
    }

    /**
     * Appends each code followed by a comma, then deletes the last comma, giving
     * "CNY,NZD,AUD,USD,SGD,GBP,EUR,AED,BTC,LTC,USDT,LTCT". The deletion needs at least one
     * constant to exist.
     */
    public static String findAllValues() {
        StringBuilder sb = new StringBuilder();
        CurrencyType[] enums = CurrencyType.values();
        int c = CurrencyType.values().length;
        for (int i = 0; i < c; i++) {
            sb.append(enums[i].descEng).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Matches on id, not on declaration position, so getEnum(1) returns NZD. No match returns
     * null.
     */
    public static CurrencyType getEnum(int code) {
        CurrencyType[] enums = CurrencyType.values();
        int c = CurrencyType.values().length;
        for (int i = 0; i < c; i++) {
            if ((enums[i].getId()).intValue() == code) {
                return enums[i];
            }
        }
        return null;
    }

    /**
     * Uppercases the input before comparing, which works because every descEng is uppercase, so
     * "nzd" and "Nzd" both return NZD. A null argument returns null before the loop.
     */
    public static CurrencyType getEnum(String descEn) {
        if (descEn == null) {
            return null;
        }
        CurrencyType[] enums = CurrencyType.values();
        int c = CurrencyType.values().length;
        for (int i = 0; i < c; i++) {
            if (enums[i].descEng.equals(descEn.toUpperCase())) {
                return enums[i];
            }
        }
        return null;
    }

    /**
     *
     * @return 除CNY外每个币种对CNY的汇率名称，如 NZDCNY
     */
    public static List<String> getAllFxRateNames() {
        List<String> list = new ArrayList<>();
        CurrencyType[] types = CurrencyType.values();
        // Follows declaration order, so the list holds 11 names, starting with "NZDCNY" and
        // "AUDCNY" and ending with "LTCTCNY".
        for (CurrencyType type : types) {
            if (type != CurrencyType.CNY) {
                list.add(type.getDescEng() + "CNY");
            }
        }

        return list;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDescEng() {
        return descEng;
    }

    public void setDescEng(String descEng) {
        this.descEng = descEng;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

}
