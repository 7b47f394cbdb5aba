package net.misara.common.message;

import java.io.Serializable;

import lombok.Data;

/**
 * Asks for the merchant callback of a transaction; sent over JMS as an object message.
 */
@Data
public class MerchantCallbackMsg implements Serializable {
    private static final long serialVersionUID = 1L;
    private String transactionId;
    private boolean success;
}
