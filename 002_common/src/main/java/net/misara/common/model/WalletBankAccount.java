/*
 * Pairs a wallet id with a bank account id, plus a settlement flag and reference, with accessors
 * and equality generated by Lombok's @Data.
 */
package net.misara.common.model;

import lombok.Data;

@Data
public class WalletBankAccount {

    private Integer id;

    private String walletId;

    private Integer bankAccountId;

    /**
     * Boxed Boolean, so the flag may be null as well as true or false.
     */
    private Boolean defaultSettlementAccount;

    private String settlementReference;

}
