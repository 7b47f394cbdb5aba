/*
 * Names three exchange-rate query interfaces, keyed by the strings "0" to "2". Each has a readable
 * English title in desc and a short lowercase identifier in descEng. getEnumMap builds a fresh
 * String-keyed HashMap on each call and returns it as a raw Map. The setters change the shared
 * constant for the whole process.
 */
package net.misara.common.domain;

import java.util.HashMap;
import java.util.Map;

public enum RpcLogType {
    PAYEASERATE("0","Payease Exchange Rates Query Interface","cbp_exchange_rate_check"),
    ALIRATE("1","Alipay Exchange Rates Query Interface","forex_rate_file"),
    WECHATRATE("2","WeChat  Exchange Rates Query Interface","query_rate");
    /**
     * FX type
     */
    private String rpcLogType;
    /**
     * FX description
     */
    private String desc;
    /**
     * FX Eng description
     */
    private String descEng;
    /**
     * 枚举构造函数
     *
     * @param rpcLogType 类型
     * @param desc 描述
     * @param descEng 英文描述
     */
    RpcLogType(String rpcLogType, String desc, String descEng) {
        this.rpcLogType = rpcLogType;
        this.desc = desc;
        this.descEng = descEng;
    }

    /**
     * 枚举Map
     *
     * @return enumMap
     */
    public static Map getEnumMap() {
        RpcLogType[] array = RpcLogType.values();
        Map<String, RpcLogType> map = new HashMap<String, RpcLogType>();
        int len = RpcLogType.values().length;
        for (int i = 0; i < len; i++) {
            // Keys are the string codes, so finding ALIRATE needs the string "1", not the integer
            // 1.
            map.put(array[i].rpcLogType, array[i]);
        }
        return map;
    }
    public String getRpcLogType() {
        return rpcLogType;
    }

    public void setRpcLogType(String rpcLogType) {
        this.rpcLogType = rpcLogType;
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
}
