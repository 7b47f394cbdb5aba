package net.misara.merchant.controller.goods.scheme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * The code issued by an epay SALE. It is also stored as JSON in the virtual goods order (Gson, by
 * field name) and read back with fastjson, so the field names are its JSON keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class PinCredentials {

    @XmlElement(name = "PIN")
    private String pin;

    @XmlElement(name = "SERIAL")
    private String serial;

    @XmlElement(name = "VALIDTO")
    private String validTo;
}
