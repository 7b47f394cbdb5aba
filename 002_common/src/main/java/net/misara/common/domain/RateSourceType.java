/*
 * Lists rate sources with numeric ids 1 to 5 and English and Chinese labels. getEnumMap builds a
 * new id-keyed HashMap on each call and returns it as a raw Map, so callers cast its values to
 * RateSourceType. The setters write to the constant itself, which every user of the enum shares,
 * so any change made through them is seen across the whole process.
 */
package net.misara.common.domain;

import java.util.HashMap;
import java.util.Map;

public enum RateSourceType {
    CAPITEL(1, "Capitel","首信"),
    BOCI(2, "BOC","中国银行"),
    ALIPAY(3, "Alipay","支付宝"),
    WECHAT(4, "WeChat","微信"),
    JDPAY(5, "JdPay","京东在线");

    private Integer id;
    private String descEn;
    private String descZh;

    /**
     * 枚举构造函数
     *
     * @param id 编号
     * @param desc 英文描述
     * @param descZh 中文描述
     */

    RateSourceType(Integer id, String desc, String descZh) {
        this.id = id;
        this.descEn = desc;
        this.descZh = descZh;
    }

    /**
     * 枚举Map
     *
     * @return enumMap
     */

    public static Map getEnumMap() {
        RateSourceType[] array = RateSourceType.values();
        Map<Integer, RateSourceType> map = new HashMap<Integer, RateSourceType>();
        int len = RateSourceType.values().length;
        for (int i = 0; i < len; i++) {
            // Ids are unique, so each constant keeps its own entry; a repeated id would leave only
            // the later constant in the map.
            map.put(array[i].id, array[i]);
        }
        return map;
    }

    /**
     * 按id获取枚举值英文描述
     *
     * @param id 编号
     * @return 英文描述，找不到时返回null
     */
    public static String getEnumDescEng(Integer id) {
        RateSourceType[] array = RateSourceType.values();
        int len = RateSourceType.values().length;
        for (int i = 0; i < len; i++) {
            if (array[i].id == id) {
                return array[i].descEn;
            }
        }
        // Returns null when no constant carries the given id.
        return null;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescEn() {
        return descEn;
    }

    public void setDescEn(String descEn) {
        this.descEn = descEn;
    }

    public String getDescZh() {
        return descZh;
    }

    public void setDescZh(String descZh) {
        this.descZh = descZh;
    }
}
