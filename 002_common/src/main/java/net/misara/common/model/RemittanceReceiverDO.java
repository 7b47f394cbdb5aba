/*
 * Serializable Lombok data class for a user's saved payee: name, account name and number, bank,
 * branch location and an enabled flag.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * A row of d_remittance_receiver. lastTime is UTC "yyyy-MM-dd HH:mm:ss" text.
 */
@Data
public class RemittanceReceiverDO implements Serializable {
    /**
     * Integer, the same type as receiverId in RemittanceDO and RemittanceInfo.
     */
    private Integer id;
    private String userId;
    private String name;
    private String accountName;
    private String accountNumber;
    private Integer bankId;
    private String bankCode;
    private String bankName;
    private String province;
    private String city;
    private String town;
    private String branchName;
    private Boolean enabled;
    private String lastTime;
}
