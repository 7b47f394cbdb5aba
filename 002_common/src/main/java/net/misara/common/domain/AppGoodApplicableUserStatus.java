/*
 * States of a takeaway good linked to a user, as Integer codes running from 0 to 3.
 */
package net.misara.common.domain;

/**
 * 外卖商品关联用户的状态类型
 *
 */
public enum AppGoodApplicableUserStatus {

    Unused(0),//未使用

    Bought(1),//已购买

    Expired(2),//已过期

    Used(3);//已使用


    private Integer code ;

    AppGoodApplicableUserStatus(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
