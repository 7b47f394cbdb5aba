/*
 * Serializable record linking an app id, mch id and currency to a wallet id and sub-merchant id,
 * with builder, constructors and accessors from Lombok.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WechatRefundInfoDO implements Serializable {

    /**
     * The all-args constructor takes fields in declaration order, so reordering them changes its
     * parameter order.
     */
    private int id;

    private String appId;

    private String mchId;

    private String currency;

    private String walletId;

    private String subMchId;
}
