/*
 * Maps an ordermessage XML document into a head and a body and offers shortcuts that read the
 * status, mid and order through them.
 */
package net.misara.common.api.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "ordermessage")
@XmlAccessorType(XmlAccessType.NONE)
@Data
public class PayeaseOrderResponse {

    @XmlElement(name = "messagehead")
    PayeaseOrderMessageHead orderMessageHead;

    @XmlElement(name = "messagebody")
    PayeaseOrderMessageBody orderMessageBody;

    /**
     * Only a status of exactly "0" counts as success; a missing head or status throws
     * NullPointerException instead of returning false.
     */
    public Boolean isOk() {
        return getOrderMessageHead().getStatus().equals("0");
    }

    public String getMid() {
        return getOrderMessageHead().getMid();
    }

    public PayeaseOrder getOrder() {
        return getOrderMessageBody().getOrder();
    }
}
