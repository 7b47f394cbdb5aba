/*
 * Carries one virtual product's data; Lombok's @Data generates getters, setters, equals, hashCode
 * and toString from these fields, so adding or removing a field changes all of them.
 */
package net.misara.merchant.model;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Product Model
 */
@Data
public class VirtualGoods {
    /**
     * Wrapper types such as Integer and Boolean let each field stay null until set, unlike int.
     */
    private Integer id;
    private String productId;
    private String company;
    private String productName;
    private String productNameCn;
    private Integer category;
    private BigDecimal value;
    private BigDecimal price;
    private String currency;
    private String conditions;
    private String conditionsCn;
    private String terms;
    private String termsCn;
    private String detailId;
    private String walletId;
    private BigDecimal cost; //成本
    private Integer limitationType;
    private Integer limitationValue;
    private Integer limitationAmount;
    private Integer inventoryAmount;
    private Boolean soldOutSoon;
    private Integer shippingFeeGroupId;

}
