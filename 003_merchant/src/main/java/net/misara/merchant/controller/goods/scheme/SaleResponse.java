package net.misara.merchant.controller.goods.scheme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * epay reply to a SALE. result "0" means success; hostTxTd is epay's own transaction id. Elements
 * not declared here are skipped when unmarshalling.
 */
@XmlRootElement(name = "RESPONSE")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class SaleResponse {

    @XmlElement(name = "HOSTTXID")
    private String hostTxTd;

    @XmlElement(name = "PINCREDENTIALS")
    private PinCredentials pinCredentials;

    @XmlElement(name = "RESULT")
    private String result;
}
