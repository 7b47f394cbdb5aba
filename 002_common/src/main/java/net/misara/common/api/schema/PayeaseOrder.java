/*
 * Holds one order record read from XML, with JAXB binding each field directly and Lombok's @Data
 * supplying accessors; PayeaseOrderResponse reaches it through its message body.
 */
package net.misara.common.api.schema;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class PayeaseOrder {

    @XmlElement(name = "orderindex")
    private String orderIndex;

    private String oid;

    @XmlElement(name = "pmode")
    private String pMode;

    @XmlElement(name = "pstatus")
    private Integer pStatus;

    @XmlElement(name = "pstring")
    private String pString;

    private BigDecimal amount;

    @XmlElement(name = "moneytype")
    private Integer moneyType;

    @XmlElement(name = "isvirement")
    private Integer isVirement;

    private String sign;

    @XmlElement(name = "cbprmbamount")
    private BigDecimal cbpRmbAmount;

    @XmlElement(name = "cbptransamount")
    private BigDecimal cbpTransAmount;

    @XmlElement(name = "cbpexchangerate")
    private BigDecimal cbpExchangeRate;

    @XmlElement(name = "cbptranstime")
    private String cbpTransTime;
}
