package net.misara.merchant.model;

import lombok.Data;

/**
 * A row of d_gateway_txn_info: the last status a gateway reported for a transaction.
 */
@Data
public class GatewayTxnInfo {

    private String txnId;
    private String status;
    private String createDate;
    private String modifyDate;

}
