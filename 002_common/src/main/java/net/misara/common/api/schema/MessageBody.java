/*
 * XML body holding one exchangerate element; FIELD access has JAXB bind the field directly, and
 * BigDecimal keeps decimal digits exact.
 */
package net.misara.common.api.schema;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class MessageBody {

    @XmlElement(name = "exchangerate")
    private BigDecimal exchangeRate;
}
