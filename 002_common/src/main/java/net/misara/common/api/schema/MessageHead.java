/*
 * XML message head with one status element, which JAXB binds through the field rather than
 * Lombok's accessors.
 */
package net.misara.common.api.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class MessageHead {

    @XmlElement(name = "status")
    private String status;
}
