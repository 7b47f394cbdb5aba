/*
 * Holds two IDs, a user name and an amount as text; @Data generates accessors.
 */
package net.misara.common.controller.event;

import lombok.Data;

@Data
public class TransferOrderStart {
    String receiveID;
    String userID;
    String userName;
    String amountString;
}
