package net.misara.common.payment.domain;

import java.io.Serializable;

/**
 * The outcome of a refund asked of a gateway.
 */
public class RefundResult implements Serializable {
}
