/*
 * Holds a merchant organisation's onboarding document tree: a merchant type, an individual, a
 * registration, and lists of representatives, shareholders and bank accounts, each built from
 * public-field nested classes. Every field starts non-null with empty strings, empty lists and
 * fresh nested objects, so a new instance can be filled in piece by piece. The getters hand out
 * the live objects, and equals, hashCode and toString use all six fields. The nested classes keep
 * Object's identity-based equality, so two separately built documents with identical content
 * compare unequal.
 */
package net.misara.merchant.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * As a Spring component it is created as a bean by component scanning, and its state can still be
 * changed through the setters.
 */
@Component
public class OrganisationDoc {

    private int merchantType;
    private Individual individual = new Individual();
    private Registration registration = new Registration();
    private List<Representatives> representatives = new ArrayList<>();
    private List<Shareholder> shareholders = new ArrayList<>();
    private List<Bankaccount> bankaccounts = new ArrayList<>();

    public int getMerchantType() {
        return merchantType;
    }

    public Individual getIndividual() {
        return individual;
    }

    public Registration getRegistration() {
        return registration;
    }

    /**
     * Returns the live list, not a copy, so callers add or remove entries in place.
     */
    public List<Representatives> getRepresentatives() {
        return representatives;
    }

    public List<Shareholder> getShareholders() {
        return shareholders;
    }

    public List<Bankaccount> getBankaccounts() {
        return bankaccounts;
    }

    public void setMerchantType(final int merchantType) {
        this.merchantType = merchantType;
    }

    /**
     * There is no null check: passing null replaces the default object, and later reads through
     * the getter then return null.
     */
    public void setIndividual(final Individual individual) {
        this.individual = individual;
    }

    public void setRegistration(final Registration registration) {
        this.registration = registration;
    }

    public void setRepresentatives(final List<Representatives> representatives) {
        this.representatives = representatives;
    }

    public void setShareholders(final List<Shareholder> shareholders) {
        this.shareholders = shareholders;
    }

    public void setBankaccounts(final List<Bankaccount> bankaccounts) {
        this.bankaccounts = bankaccounts;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OrganisationDoc)) {
            return false;
        }
        final OrganisationDoc other = (OrganisationDoc) o;
        // The other side is asked too, so a subclass that overrides canEqual can refuse equality
        // with a plain OrganisationDoc and keep equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        return getMerchantType() == other.getMerchantType()
                && Objects.equals(getIndividual(), other.getIndividual())
                && Objects.equals(getRegistration(), other.getRegistration())
                && Objects.equals(getRepresentatives(), other.getRepresentatives())
                && Objects.equals(getShareholders(), other.getShareholders())
                && Objects.equals(getBankaccounts(), other.getBankaccounts());
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OrganisationDoc;
    }

    @Override
    public int hashCode() {
        // Fields are combined with multiplier 59, and a null field counts as 43. For example,
        // merchantType 2 gives 1*59+2 = 61, and a null individual would then give 61*59+43 = 3642.
        // Non-null nested objects add their identity hash codes.
        int result = 1;
        result = result * 59 + getMerchantType();
        result = result * 59 + (getIndividual() == null ? 43 : getIndividual().hashCode());
        result = result * 59 + (getRegistration() == null ? 43 : getRegistration().hashCode());
        result = result * 59 + (getRepresentatives() == null ? 43 : getRepresentatives().hashCode());
        result = result * 59 + (getShareholders() == null ? 43 : getShareholders().hashCode());
        result = result * 59 + (getBankaccounts() == null ? 43 : getBankaccounts().hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "OrganisationDoc(merchantType=" + getMerchantType() + ", individual=" + getIndividual()
                + ", registration=" + getRegistration() + ", representatives=" + getRepresentatives()
                + ", shareholders=" + getShareholders() + ", bankaccounts=" + getBankaccounts() + ")";
    }

    public static class File {
        /**
         * Strings in these nested classes default to empty rather than null, so reading a field
         * never yields null unless something assigns null to it.
         */
        public String name = "";
        public String url = "";
    }

    public static class Bankaccount {
        /**
         * id starts at -1 and currency at 0 until they are assigned.
         */
        public int id = -1;
        public int currency = 0;
        public String accountHolderName = "";
        public String bankName = "";
        public String bankAccountNo = "";
        /**
         * Each entity keeps its own list of files, and each File entry holds only a name and a
         * url.
         */
        public List<File> files = new ArrayList<>();
    }

    public static class Shareholder {
        /**
         * The percentage defaults to 0 and is not range-checked here.
         */
        public int percentage;
        public List<File> files = new ArrayList<>();
        public Person person = new Person();
        public Address address = new Address();
    }

    public static class Representatives {
        public List<File> files = new ArrayList<>();
        public Person person = new Person();
        public Address address = new Address();
    }

    public static class Registration {
        public String name = "";
        public String placeOfIssue = "";
        public String expireDate = "";
        public String number = "";
        public String dateOfIssue = "";
        public Address address = new Address();
        public List<File> files = new ArrayList<>();
    }

    public static class Individual {
        public Person person = new Person();
        public Address address = new Address();
        public List<File> files = new ArrayList<>();
    }

    public static class Person {
        public String name = "";
        public String nationality = "";
        public String passport = "";
        public String dateOfBirth = "";
        public String placeOfBirth = "";
        public String expireDate = "";
        public String dateOfIssue = "";
        public String gender = "";
    }

    public static class Address {
        public String country = "";
        public String city = "";
        public String suburb = "";
        public String street = "";
        public String zipcode = "";
    }
}
