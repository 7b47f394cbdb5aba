/*
 * Holds an app id, mch id and currency together with a cut-off transaction id as one serializable
 * object, buildable through Lombok's builder or either constructor.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WechatRefundCutOffDO implements Serializable {

    /**
     * Left at 0 when the builder does not set it.
     */
    private int id;

    private String appId;

    private String mchId;

    private String currency;

    private String cutOffTransactionId;
}
