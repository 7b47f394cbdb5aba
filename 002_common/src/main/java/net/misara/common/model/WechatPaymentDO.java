/*
 * Serializable record of one payment notification, keeping the transaction id, raw request text
 * and both timestamps as plain strings; Lombok adds accessors and both constructors.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WechatPaymentDO implements Serializable {

    /**
     * Primitive int, so it reads 0 rather than null when built with the no-args constructor.
     */
    private int id;

    private String transactionId;

    private String notificationRequest;

    private String notifiedOn;

    private String createdOn;
}
