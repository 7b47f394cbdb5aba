/*
 * Holds the bank account number, routing code and account title for one direct-debit entry, and
 * maps them with JAXB to a DirectEntry XML element in which Registered is written as an attribute.
 * The annotations sit on the getters, so JAXB reads and writes through the properties. The main
 * method builds a sample entry and prints its XML to standard output.
 */
package net.misara.merchant.directdebit.bambora;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DirectEntry")
public class DirectEntry {

    private String AccNo;

    private String AccRouting;

    private String AccTitle;

    /**
     * Set to the text "False" by default, so every marshalled entry carries Registered="False"
     * unless setRegistered is called with another string.
     */
    private String Registered = "False";

    @XmlElement(name = "AccNo")
    public String getAccNo() {
        return AccNo;
    }

    public void setAccNo(String AccNo) {
        this.AccNo = AccNo;
    }

    @XmlElement(name = "AccRouting")
    public String getAccRouting() {
        return AccRouting;
    }

    public void setAccRouting(String AccRouting) {
        this.AccRouting = AccRouting;
    }

    @XmlElement(name = "AccTitle")
    public String getAccTitle() {
        return AccTitle;
    }

    public void setAccTitle(String AccTitle) {
        this.AccTitle = AccTitle;
    }

    @XmlAttribute(name = "Registered")
    public String getRegistered() {
        return Registered;
    }

    public void setRegistered(String Registered) {
        this.Registered = Registered;
    }

    public static void main(String[] args) {
        DirectEntry directEntry = new DirectEntry();
        directEntry.setAccNo("098124564");
        directEntry.setAccRouting("013259");
        directEntry.setAccTitle("Test");

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(DirectEntry.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // The fragment property leaves out the XML declaration, so the printed text can sit
            // inside a larger document.
            jaxbMarshaller.setProperty("jaxb.fragment", true);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(directEntry, System.out);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
