/*
 * Plain data holder with package-private fields; @Data still generates public getters and setters
 * for them.
 */
package net.misara.common.controller.event;

import lombok.Data;

@Data
public class UserVerifyBankAccount {
    String userID;
    String userName;
    String orderID;
    String accountNumber;
    String hiddenAccountNumber;
    String accountName;
    String fileName;
}
