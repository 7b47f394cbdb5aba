/*
 * Holds one stored set of keys as a signing pair and an encryption pair, each kept as serial, PEM
 * and key text, plus type, remark and creation time. Lombok generates accessors, equality and both
 * constructors.
 */
package net.misara.common.model;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

//商户二统证书记录
@AllArgsConstructor
@Data
@NoArgsConstructor
public class UpiQrCodeKeyDO implements Serializable {
    private int id;
    private String type;
    //签名证书
    private String signaturePublicSerial;
    private String signaturePublicPem;
    private String signaturePublicKey;
    private String signaturePrivatePem;
    private String signaturePrivateKey;
    /**
     * The encryption fields repeat the signing fields' order, which the all-arguments constructor
     * follows.
     */
    private String encryptionPublicSerial;
    private String encryptionPublicPem;
    private String encryptionPublicKey;
    private String encryptionPrivatePem;
    private String encryptionPrivateKey;
    private String remark;
    private String createdOn;
}
