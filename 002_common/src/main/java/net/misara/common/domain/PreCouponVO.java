/*
 * Adds taken and redeemed counts to PreCouponDO; both are Integer and stay null until set. The
 * equals and hashCode generated by Lombok's @Data look only at these two fields, not at inherited
 * ones.
 */
package net.misara.common.domain;

import java.io.Serializable;

import lombok.Data;
import net.misara.common.model.PreCouponDO;

@Data
public class PreCouponVO extends PreCouponDO implements Serializable {
    // 领取数量
    private Integer takenNum;
    // 核销数量
    private Integer redeemedNum;

    public Integer getTakenNum() {
        return takenNum;
    }

    public Integer getRedeemedNum() {
        return redeemedNum;
    }

    public void setTakenNum(Integer takenNum) {
        this.takenNum = takenNum;
    }

    public void setRedeemedNum(Integer redeemedNum) {
        this.redeemedNum = redeemedNum;
    }
}
