/*
 * Holds one transaction order's payment, payer, merchant and routing details as a serializable
 * bean. Lombok generates its getters, setters, builder, no-argument and all-argument constructors,
 * equals, hashCode and toString, so every field takes part in equality and in the string form.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import net.misara.common.domain.InApp;
import net.misara.common.domain.TransactionStatus;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@EqualsAndHashCode
@ToString
public class TransactionOrderRedis implements Serializable {
    @Getter @Setter private String orderId;
    @Getter @Setter private  String nonce;       //merchant app nonce
    @Getter @Setter private String type;
    /**
     * The no-argument constructor keeps this default, but the builder and the all-argument
     * constructor set only what they are given, so a built order leaves it null unless it is set.
     */
    @Getter @Setter private Integer inApp = InApp.NO.getId(); //是否是基于APP的交易
    @Getter @Setter private Boolean inMoneyMore;
    @Getter @Setter private String createDate;
    @Getter @Setter private String paymentMethod;
    @Getter @Setter private BigDecimal amount;
    @Getter @Setter private String productType;
    @Getter @Setter private String currency;
    @Getter @Setter private String payCurrency;
    @Getter @Setter private String payerId;
    @Getter @Setter private Integer payOrgId;
    @Getter @Setter private String payerName;
    @Getter @Setter private String payAccountId;
    /**
     * This is a primitive, so an unset value reads 0, unlike wrapper fields such as payOrgId,
     * which read null.
     */
    @Getter @Setter private int organisationId;
    @Getter @Setter private String userId;
    @Getter @Setter private TransactionStatus status;
    @Getter @Setter private int gateway;
    @Getter @Setter private String customerOrderId;
    @Getter @Setter private String ip;
    @Getter @Setter private String productName;
    @Getter @Setter private String returnUrl;
    @Getter @Setter private String callbackUrl;
    @Getter @Setter private String presentQr;
    @Getter @Setter private String accountId;
    @Getter @Setter private String bankId;
    @Getter @Setter private String name;
    @Getter @Setter private String nationId;
    @Getter @Setter private String walletName;
    @Getter @Setter private String orgName; //选择的账户所属的orgName
    @Getter @Setter private String amountCNY;
    @Getter @Setter private Boolean isPayerPayFee;
    @Getter @Setter private String marginRate;
    @Getter @Setter private String currentRate;

    @Getter @Setter private String wechatCode;
    @Getter @Setter private String wechatKey;
    //是否使用人民币国内支付宝
    @Getter @Setter public boolean shifoushicnm;
    @Getter @Setter public String source;
    private @Getter @Setter String hostedType;
    @Getter @Setter private String goodsDetail;
    @Getter @Setter private String openID;
    @Getter @Setter private String appID;
    @Getter @Setter private String backPageUrl;
    @Getter @Setter private String couponCode;
    @Getter @Setter private String coupons;
    @Getter @Setter private String originalAmount;
    /**
     * The false default equals the primitive's own zero value, so builder-made and
     * constructor-made orders agree on this field.
     */
    @Getter @Setter private boolean fromMoneyMoreMall = false;
}
