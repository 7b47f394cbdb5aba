/*
 * JAXB binding for the payment result XML that DirectDebitServiceImpl pulls out of the SOAP reply
 * and unmarshals into this class. JAXB expects the root element Response and fills each property
 * through its annotated setter, matching child elements by name. Values stay as raw strings. The
 * service treats a ResponseCode of "0" as approved, and only then copies Receipt, Timestamp and
 * SettlementDate into the stored record.
 */
package net.misara.merchant.directdebit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Response")
public class DirectDebitResponse {
    
    /**
     * The fields are private and unannotated, so binding goes through the getter/setter pairs. An
     * element missing from the XML leaves its field null.
     */
    private String ResponseCode;

    private String Timestamp;

    private String Receipt;

    private String SettlementDate;

    private String DeclinedCode;
    
    private String DeclinedMessage;

    public String getResponseCode() {
        return ResponseCode;
    }

    @XmlElement(name = "ResponseCode")
    public void setResponseCode(String responseCode) {
        ResponseCode = responseCode;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    @XmlElement(name = "Timestamp")
    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }

    public String getReceipt() {
        return Receipt;
    }

    @XmlElement(name = "Receipt")
    public void setReceipt(String receipt) {
        Receipt = receipt;
    }

    public String getSettlementDate() {
        return SettlementDate;
    }

    @XmlElement(name = "SettlementDate")
    public void setSettlementDate(String settlementDate) {
        SettlementDate = settlementDate;
    }

    public String getDeclinedCode() {
        return DeclinedCode;
    }

    @XmlElement(name = "DeclinedCode")
    public void setDeclinedCode(String declinedCode) {
        DeclinedCode = declinedCode;
    }

    public String getDeclinedMessage() {
        return DeclinedMessage;
    }

    @XmlElement(name = "DeclinedMessage")
    public void setDeclinedMessage(String declinedMessage) {
        DeclinedMessage = declinedMessage;
    }

    @Override
    public String toString() {
        return "DirectDebitResponse:[ResponseCode=" + ResponseCode + ", Timestamp=" + Timestamp + ", Receipt=" + Receipt
                + ", SettlementDate=" + SettlementDate + ", DeclinedCode=" + DeclinedCode + ", DeclinedMessage="
                + DeclinedMessage + "]";
    }
}
