package net.misara.common.service.azupay.models;

import java.io.Serializable;

import lombok.Data;

/**
 * One refund asked for on a payment request, as listed in its refund information.
 */
@Data
public class RefundInformationRequest implements Serializable {
}
