/*
 * Supported countries, each with a numeric id, a two-letter code and a name, looked up by id or by
 * code.
 */
package net.misara.common.domain;

public enum CountryEnum {
    CHINA(44, "CN", "China"),

    NEW_ZEALAND(158, "NZ", "New Zealand");


    private int id;

    private String code;

    private String name;

    private CountryEnum(int id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Unboxes id, so a null argument throws NullPointerException. An id with no country, such as
     * 1, returns null, while 158 returns NEW_ZEALAND.
     */
    public static CountryEnum getCountryEnum(Integer id){
        CountryEnum[] enums = CountryEnum.values();
        for (int i = 0; i < CountryEnum.values().length; i++) {
            if (enums[i].id == id.intValue()){
                return enums[i];
            }
        }
        return null;
    }

    /**
     * Case-sensitive: "CN" gives CHINA, but "cn" or null gives null.
     */
    public static CountryEnum getCountryEnum(String code){
        CountryEnum[] enums = CountryEnum.values();
        for (int i = 0; i < CountryEnum.values().length; i++) {
            if (enums[i].code.equals(code)){
                return enums[i];
            }
        }
        return null;
    }
}
