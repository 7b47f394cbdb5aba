package net.misara.merchant.controller.goods.scheme;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * Credentials block of an epay request, written as the AUTHORIZATION element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Authorization {

    @XmlElement(name = "USERNAME")
    private String username;

    @XmlElement(name = "PASSWORD")
    private String password;
}
