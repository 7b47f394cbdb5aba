/*
 * Serializable pair of strings, a payment notification endpoint URL and its authorization header
 * value, with Lombok accessors, builder and constructors.
 */
package net.misara.common.service.azupay.models;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentNotification implements Serializable {

    private String paymentNotificationEndpointUrl;
    private String paymentNotificationAuthorizationHeaderValue;

}
