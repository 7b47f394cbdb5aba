/*
 * Holds one virtual good's fields; Lombok generates accessors, equals, hashCode, toString, an
 * empty constructor and one taking every field in declaration order, so reordering fields changes
 * that constructor.
 */
package net.misara.common.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VirtualGoodDO {

    /**
     * Wrapper types can be null, so unset values stay distinct from zero or false.
     */
    private Integer id;

    private String productId;

    private String company;

    private String productName;

    private String productNameCn;

    private Integer category;

    /**
     * BigDecimal keeps amounts exact, so compare them with compareTo.
     */
    private BigDecimal value;

    private BigDecimal price;

    private String currency;

    private String conditions;

    private String conditionsCn;

    private String terms;

    private String termsCn;

    private String detailId;

    private String walletId;

    private BigDecimal cost;

    private Integer limitationAmount;

    private Integer limitationValue;

    private Integer limitationType;

    private Integer inventoryAmount;

    private Boolean soldOutSoon;

    private Integer shippingFeeGroupId;

}
