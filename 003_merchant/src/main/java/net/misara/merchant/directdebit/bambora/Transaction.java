/*
 * Models one direct-debit transaction request as a JAXB root element named Transaction. The
 * customer, amount, type and account strings become child elements, and a nested DirectEntry and
 * Security object are each marshalled as child elements of their own. The main method assembles a
 * sample with placeholder credentials and marshals it into a string without an XML declaration. It
 * then prints that string after running it through an HTML escape and unescape.
 */
package net.misara.merchant.directdebit.bambora;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringEscapeUtils;

@XmlRootElement(name = "Transaction")
public class Transaction {

    private String CustNumber;

    private String CustRef;

    /**
     * Amount and TrnType are strings written exactly as given; the sample passes "100" and "7", so
     * any number format is left to the caller.
     */
    private String Amount;

    private String TrnType;

    private String AccountNumber;

    private DirectEntry directEntry;

    private Security security;

    @XmlElement(name = "CustNumber")
    public String getCustNumber() {
        return CustNumber;
    }

    public void setCustNumber(String custNumber) {
        CustNumber = custNumber;
    }

    @XmlElement(name = "CustRef")
    public String getCustRef() {
        return CustRef;
    }

    public void setCustRef(String custRef) {
        CustRef = custRef;
    }

    @XmlElement(name = "Amount")
    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    @XmlElement(name = "TrnType")
    public String getTrnType() {
        return TrnType;
    }

    public void setTrnType(String trnType) {
        TrnType = trnType;
    }

    @XmlElement(name = "AccountNumber")
    public String getAccountNumber() {
        return AccountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        AccountNumber = accountNumber;
    }

    /**
     * A null DirectEntry produces no element in the output, because JAXB writes nothing for a null
     * property unless it is marked nillable; Security and the string fields behave the same way.
     */
    @XmlElement(name = "DirectEntry")
    public DirectEntry getDirectEntry() {
        return directEntry;
    }

    public void setDirectEntry(DirectEntry directEntry) {
        this.directEntry = directEntry;
    }

    @XmlElement(name = "Security")
    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    public static void main(String[] args) {
        DirectEntry directEntry = new DirectEntry();
        directEntry.setAccNo("098124564");
        directEntry.setAccRouting("013259");
        directEntry.setAccTitle("Test");

        Security security = new Security();
        security.setUserName("demo_user");
        security.setPassword("PASSWORD_PLACEHOLDER");

        Transaction transaction = new Transaction();
        transaction.setCustNumber("1234567");
        transaction.setCustRef("ref");
        transaction.setAmount("100");
        transaction.setTrnType("7");
        transaction.setAccountNumber("7654321");
        transaction.setDirectEntry(directEntry);
        transaction.setSecurity(security);

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Transaction.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty("jaxb.fragment", true);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            // Marshalling into a StringWriter, not System.out, keeps the XML as a string for the
            // escape step below.
            StringWriter stringWriter = new StringWriter();
            jaxbMarshaller.marshal(transaction, stringWriter);
            String result = StringEscapeUtils.escapeHtml(stringWriter.toString());
            // escapeHtml turns the markup characters into entities and unescapeHtml turns them
            // back, so the printed text is the marshalled XML rather than the escaped form held in
            // result.
            String xyz = StringEscapeUtils.unescapeHtml(result);
            System.out.println(xyz);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
