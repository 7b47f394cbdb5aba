/*
 * Describes the fee for one good: a fixed amount, a rate and a cap, under one fee type.
 */
package net.misara.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppGoodFee {

    /**
     * Primitive ints are 0 when the builder leaves them unset, while unset BigDecimal fields stay
     * null.
     */
    private int id;
    private int feeType;      // 费率类型（FeeType）
    private int goodType;     // 商品类型（VirtualGoodType）
    private int goodId;       // 商品ID
    private BigDecimal fixedFee;// 固定费用
    private BigDecimal feeRate; // 费率
    private BigDecimal maxFee;  // 最高收取
    private String createdOn;
}
