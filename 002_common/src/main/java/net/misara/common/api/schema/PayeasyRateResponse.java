/*
 * Maps an exchangeratemessage XML document into a head and a body and exposes the success flag and
 * exchange rate through them.
 */
package net.misara.common.api.schema;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement(name = "exchangeratemessage")
@XmlAccessorType(XmlAccessType.NONE)
@Data
public class PayeasyRateResponse {

    @XmlElement(name = "messagehead")
    private MessageHead messageHead;

    @XmlElement(name = "messagebody")
    private MessageBody messageBody;

    /**
     * As in the order response, only status "0" counts as success.
     */
    public Boolean isOk() {
        return getMessageHead().getStatus().equals("0");
    }

    public BigDecimal getExchangeRate() {
        return getMessageBody().getExchangeRate();
    }

}
