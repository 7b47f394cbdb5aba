/*
 * Pairs a message head with a body; @XmlRootElement lets JAXB map it to and from an XML root
 * element.
 */
package net.misara.merchant.controller.payment.schema.payease;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
public class PayeaseOrderMessage {

    PayeaseOrderMessageHead orderMessageHead;

    PayeaseOrderMessageBody orderMessageBody;




}
