package net.misara.merchant.controller.goods.scheme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;

/**
 * epay CANCEL message. txRef holds the TXID of the sale to cancel; fields are written in
 * declaration order.
 */
@XmlRootElement(name = "REQUEST")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class CancelRequest {

    @XmlAttribute(name = "TYPE")
    private String type = "CANCEL";

    @XmlElement(name = "AUTHORIZATION")
    private Authorization authorization;

    @XmlElement(name = "TERMINALID")
    private String terminalId;

    @XmlElement(name = "LOCALDATETIME")
    private String localDatetime;

    @XmlElement(name = "TXID")
    private String txId;

    @XmlElement(name = "TXREF")
    private TxRef txRef;

    /**
     * The referenced transaction id, written as the element's text.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    public static class TxRef {
        @XmlValue
        private String value;
    }
}
