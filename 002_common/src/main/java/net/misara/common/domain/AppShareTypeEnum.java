/*
 * Share target kinds, each holding a lowercase code string that toCodeList collects.
 */
package net.misara.common.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享类型枚举
 *
 */
public enum AppShareTypeEnum {

    APP("app"), // 分享App

    BUSINESS("business"), // 分享商家

    COUPON("coupon"), // 分享卡券

    PRE_COUPON("precoupon"), // 分享预买卡券

    TOPIC("topic"),  // 分享话题

    PROMO("promo"),  // 分享PROMO

    SUPPORT("support"); // 分享SUPPORT


    private String code;


    private AppShareTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Builds a new list of every code in declaration order, from "app" to "support". PRE_COUPON
     * contributes "precoupon", without an underscore.
     */
    public static List<String> toCodeList() {
        List<String> codes = new ArrayList<>();
        for (AppShareTypeEnum item : AppShareTypeEnum.values()) {
            codes.add(item.getCode());
        }
        return codes;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
