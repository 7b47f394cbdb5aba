/*
 * Holds one permission's settings: which PermissionEnum it covers, whether it is enabled, and
 * three amounts (a daily limit, a total limit and an award). Lombok's @Data adds equals, hashCode
 * and toString, and the hand-written accessors take the place of the generated ones.
 */
package net.misara.common.domain;

import lombok.Data;

@Data
public class PermissionInfo {
    /**
     * 权限类型
     */
    private PermissionEnum permission;
    /**
     * 是否有效
     */
    private boolean enable;
    /**
     * 每天限额
     */
    private Long limitDailyMoney;
    /**
     * 总限额
     */
    private Long limitTotalMoney;
    /**
     * 奖励金额
     */
    private Long awardMoney;
    public PermissionEnum getPermission() {
        return permission;
    }

    public boolean isEnable() {
        return enable;
    }

    public Long getLimitDailyMoney() {
        return limitDailyMoney;
    }

    public Long getLimitTotalMoney() {
        return limitTotalMoney;
    }

    public Long getAwardMoney() {
        return awardMoney;
    }

    public PermissionInfo() {
        // The defaults avoid nulls: the placeholder kind, disabled, and all three amounts at zero.
        // The setters still accept null Longs, so null can appear later.
        permission = PermissionEnum.UNKNOW;
        enable = false;
        limitDailyMoney = 0l;
        limitTotalMoney = 0l;
        awardMoney = 0l;
    }

    public void setPermission(PermissionEnum permission) {
        this.permission = permission;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setLimitDailyMoney(Long limitDailyMoney) {
        this.limitDailyMoney = limitDailyMoney;
    }

    public void setLimitTotalMoney(Long limitTotalMoney) {
        this.limitTotalMoney = limitTotalMoney;
    }

    public void setAwardMoney(Long awardMoney) {
        this.awardMoney = awardMoney;
    }

}
