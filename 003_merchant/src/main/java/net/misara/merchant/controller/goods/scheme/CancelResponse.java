package net.misara.merchant.controller.goods.scheme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * epay reply to a CANCEL; result "0" means the sale was cancelled.
 */
@XmlRootElement(name = "RESPONSE")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class CancelResponse {

    @XmlElement(name = "RESULT")
    private String result;
}
