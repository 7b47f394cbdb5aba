/*
 * Defines two limitation periods, each with a numeric id and a string code, and finds a constant
 * by either one.
 */
package net.misara.common.domain;

public enum GoodsLimitationEnum {

    DAILY(1, "DAILY"),
    NATURAL_MONTHLY(30, "MONTHLY");

    private Integer id;

    private String code;

    GoodsLimitationEnum(int id, String code) {
        this.id = id;
        this.code = code;
    }

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Uses id.equals, so a null or unmatched id returns null; getEnum(30) returns NATURAL_MONTHLY.
     */
    public static GoodsLimitationEnum getEnum(Integer id) {

        GoodsLimitationEnum[] enums = GoodsLimitationEnum.values();

        for (int i = 0; i < GoodsLimitationEnum.values().length; i++) {
            if (enums[i].id.equals(id)) {
                return enums[i];
            }
        }
        return null;
    }

    /**
     * Matches the code field case-sensitively, not the constant name, so "MONTHLY" finds
     * NATURAL_MONTHLY while "NATURAL_MONTHLY" or "monthly" returns null.
     */
    public static GoodsLimitationEnum getEnum(String code) {

        GoodsLimitationEnum[] enums = GoodsLimitationEnum.values();

        for (int i = 0; i < GoodsLimitationEnum.values().length; i++) {
            if (enums[i].code.equals(code)) {
                return enums[i];
            }
        }
        return null;
    }

}
