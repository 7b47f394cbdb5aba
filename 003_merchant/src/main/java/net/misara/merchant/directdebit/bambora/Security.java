/*
 * JAXB maps this class to a Security element with UserName and Password children; the annotations
 * sit on the getters, so the XML names come from them and not from the capitalised fields.
 */
package net.misara.merchant.directdebit.bambora;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The API credentials sent inside each transaction.
 */
@XmlRootElement(name = "Security")
public class Security {

    private String UserName;

    private String Password;

    /**
     * The setters stay unannotated, and JAXB pairs each one with its annotated getter.
     */
    @XmlElement(name = "UserName")
    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        this.UserName = userName;
    }

    @XmlElement(name = "Password")
    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        this.Password = password;
    }
}
