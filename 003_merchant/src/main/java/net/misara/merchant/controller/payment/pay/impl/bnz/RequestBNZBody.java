/*
 * One-field data holder; Lombok @Data generates its accessors, equals and toString.
 */
package net.misara.merchant.controller.payment.pay.impl.bnz;

import lombok.Data;

@Data
public class RequestBNZBody {

    /**
     * bank file name
     */
    private String name;
}
