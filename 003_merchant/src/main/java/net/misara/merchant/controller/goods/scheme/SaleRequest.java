package net.misara.merchant.controller.goods.scheme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * epay SALE message. Fields are bound directly and written in declaration order; amount is in
 * minor units and txId is our virtual goods order id, which a later CANCEL refers back to.
 */
@XmlRootElement(name = "REQUEST")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class SaleRequest {

    @XmlAttribute(name = "TYPE")
    private String type = "SALE";

    @XmlElement(name = "AUTHORIZATION")
    private Authorization authorization;

    @XmlElement(name = "TERMINALID")
    private String terminalId;

    @XmlElement(name = "LOCALDATETIME")
    private String localDatetime;

    @XmlElement(name = "TXID")
    private String txId;

    @XmlElement(name = "PRODUCTID")
    private String productId;

    @XmlElement(name = "AMOUNT")
    private String amount;

    @XmlElement(name = "CURRENCY")
    private String currency;
}
