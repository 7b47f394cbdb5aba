package net.misara.merchant.controller.payment.app.response;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AppCashierInfoGateway
 */

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class AppCashierInfoGateway implements Serializable {

    /**
     * 通道ID
     */
    private Integer id;
    /**
     * 通道的名称
     */
    private String name;

    /**
     * 通道的ICON图标URL
     */
    private String iconUrl;

    /**
     * 充值渠道余额
     */
    private BigDecimal balance;

    /**
     * 充值渠道手续费
     */
    private BigDecimal charge;

    /**
     * 充值渠道单笔充值上限
     */
    private BigDecimal maxCharge;

    /**
     * 银行ID
     */
    private Integer bankId;

    /**
     * 银行code
     */
    private String bank;

    /**
     * 银行账号
     */
    private String accountNumber;

    /**
     * 证件是否认证
     */
    private Boolean verified;


}
