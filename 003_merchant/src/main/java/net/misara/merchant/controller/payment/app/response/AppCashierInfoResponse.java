package net.misara.merchant.controller.payment.app.response;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AppCashierInfoResponse
 */

@AllArgsConstructor
@NoArgsConstructor
@Data
public class AppCashierInfoResponse<T> implements Serializable {

    /**
     * 收银台卖家店铺名称
     */
    private String title;

    /**
     * 收银台描述
     */
    private String description;

    /**
     * 收银台卖家logo的URL
     */
    private String iconUrl;

    /**
     * 最终订单总额
     */
    private BigDecimal totalAmount;

    /**
     * 原始订单总额
     */
    private BigDecimal originalAmount;

    /**
     * 币种
     */
    private String currency;

    /**
     * 收银台商品信息数组
     */
    private List<AppCashierInfoProduct> products;

    /**
     * 收银台可支持的支付方式
     */
    private List<AppCashierInfoGateway> gateways;

    /**
     * 折扣券
     */
    private List<T> coupons;

    /**
     * 是否需要进行KYC验证
     */
    private Boolean needKyc;

    /**
     * 随机值
     */
    private String nonce;

    /**
     * 邮费
     */
    private BigDecimal shippingFee;

    /**
     * 邮费提示语
     */
    private String shippingFeeHint;
}
