/*
 * Holds a user ID and an amount as text; @Data generates accessors.
 */
package net.misara.common.controller.event;

import lombok.Data;

@Data
public class TransactionWithDraw {
    String userID;
    String amountString;
}
