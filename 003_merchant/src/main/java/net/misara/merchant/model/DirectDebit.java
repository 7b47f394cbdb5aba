package net.misara.merchant.model;

import lombok.Data;

/**
 * A row of d_directdebit: one direct debit submitted for a wallet.
 */
@Data
public class DirectDebit {

    private Integer id;
    private String walletId;
    private String receipt;
    private String recvTime;
    private String settlementDate;
    private String responseCode;
    private Integer status;
    private String createDate;
    private String modifyDate;

}
