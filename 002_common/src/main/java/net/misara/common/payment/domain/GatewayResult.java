package net.misara.common.payment.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * What the gateway answered: the outcome and, when it failed, its description of the error.
 */
@Data
public class GatewayResult implements Serializable {
    private GatewayResultStatus status;
    private String errorDesc;
}
