/*
 * Holds a transaction id, currency and amount, set through the all-arguments constructor.
 */
package net.misara.merchant.jdk8;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Txn {

    private int id;
    private String currency;
    private BigDecimal amount;
}
