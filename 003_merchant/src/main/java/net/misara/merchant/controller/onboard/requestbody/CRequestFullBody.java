/*
 * Carries a full organisation onboarding request, with basic, business, registration, owner,
 * contact, settlement and extra sections, and checks it before use. checkData() inspects the
 * entries of scene, the picture, owner and settlement lists and nzbn. It stops at the first
 * failure and leaves a short reason in errorMsg, which getErrorMsg() returns. The fields are
 * public and also have getters and setters. equals(), hashCode() and toString() each go through
 * every field via those getters, errorMsg included, so running checkData() can change all three
 * results.
 */
package net.misara.merchant.controller.onboard.requestbody;

import java.util.List;

import jodd.util.StringUtil;

import net.misara.merchant.controller.RequestBody;
import net.misara.merchant.model.OrgOnBoard;

import org.springframework.stereotype.Component;

/**
 * Marked as a Spring component, so component scanning registers it as a bean. Request handling can
 * also fill it field by field through the public setters or the public fields.
 */
@Component
public class CRequestFullBody extends RequestBody {
    // error
    public String errorMsg;
    // basic
    public String company_type;
    /**
     * checkData() acts on only two exact, case-sensitive values here: "online" and "offline". Any
     * other string, or "Online", passes the scene-specific checks but still has to pass the
     * settlement checks. A null or empty list fails validation outright.
     */
    public List<String> scene; // online offline
    public String currency;

    //business basic
    public String business_industry;
    public String business_trade_name;
    /**
     * Needed when scene contains "online", but only a null is rejected, so an empty or blank
     * string passes checkData().
     */
    public String website;
    public List<String> plugins;

    //register basic
    public String registered_name;
    public String registered_no;
    public String street;
    public String district;
    public String city;
    public String zip;
    public String country;
    /**
     * checkData() never inspects this list, so it can be null or empty without failing validation.
     */
    public List<OrgOnBoard.PicInfo> certificate_pics;
    /**
     * Must hold at least one entry whenever scene contains "offline". A null list and an empty
     * list both fail, with the same message.
     */
    public List<OrgOnBoard.PicInfo> store_pics;
    /**
     * Organisation-level address pictures. They are required for "offline" in the same way as
     * store_pics. They are separate from the per-owner address_pics checked further down.
     */
    public List<OrgOnBoard.PicInfo> address_pics;

    /**
     * Needs at least one entry for "offline". Each entry must also carry non-empty id_pics and
     * address_pics. The error messages for this list use the word "directors" rather than
     * "owners".
     */
    public List<OrgOnBoard.IDInfo> owners;
    //contact
    public String contact_first_name;
    public String contact_family_name;
    public String contact_phone;
    public String contact_email;

    //settlement
    public String settle_bank_account_name;
    public String settle_bank_name;
    public String settle_bank_no;
    /**
     * Required to be non-null and non-empty for any non-empty scene, whatever its values, because
     * the check sits inside the scene loop.
     */
    public List<String> settle_emails;
    public String settle_method;
    public String settle_time;
    /**
     * Checked right after settle_emails and under the same rule. If both are missing, the
     * settle_emails message is the one reported.
     */
    public List<OrgOnBoard.PicInfo> settle_pics;
    public String who_pay_fee;
    public String learn_more_wechat;
    public String learn_more_alipay;

    //extra
    public String from_merchant;
    public String from_social;
    public String notes;

    /**
     * Checked last by checkData(). Null, empty and whitespace-only values all fail, because jodd's
     * StringUtil.isBlank treats all three as blank.
     */
    public String nzbn;
    public String materials_need;
    /**
     * A primitive, so it defaults to false and can never be null. equals() compares it with != and
     * hashCode() maps it to 79 or 97 instead of calling hashCode().
     */
    public boolean materials_address_same;
    /**
     * checkData() does not look at this object or at materials_address_same, so neither takes part
     * in validation.
     */
    public OrgOnBoard.MaterialInfo materials_address;

    /**
     * Returns true only if every rule holds, and checks them in a fixed order: scene non-empty,
     * then per-entry checks, then nzbn. The first failure returns false at once, so only one
     * reason is ever recorded. Example: scene ["online","offline"], website "x", one store and one
     * address picture, and one owner with an id picture but no address pictures. The online branch
     * passes, the offline branch reaches the owner loop, and the method returns false with
     * "offline -> directors -> address_pics.size".
     */
    @Override
    public boolean checkData() {
        // Clears any reason left by a previous call, so a later success leaves errorMsg as an
        // empty string rather than a stale message.
        errorMsg = "";
        // This early failure sets no message, so callers see false with errorMsg still the empty
        // string from the line above.
        if(this.scene==null || this.scene.size()<=0)
            return false;

        // Each scene entry is checked in list order. A duplicate entry such as
        // ["offline","offline"] simply runs the same checks twice with the same outcome.
        for(int i=0; i<this.scene.size(); ++i) {
            String one = this.scene.get(i);

            // Putting the literal first means a null element in scene falls through both branches
            // instead of throwing.
            if("online".equals(one)) {
                // Only the online rule lives here; it does not look at pictures or owners.
                if (website==null) {
                    errorMsg = "online -> website";
                    return false;
                }
            }
            else if("offline".equals(one)) {
                // Store pictures are checked before address pictures and owners, so a request
                // missing all three reports only the store_pics message.
                if(this.store_pics==null || this.store_pics.size()<=0) {
                    errorMsg = "offline -> store_pics.size";
                    return false;
                }

                if(this.address_pics==null || this.address_pics.size()<=0) {
                    errorMsg = "offline -> address_pics.size";
                    return false;
                }

                if(this.owners==null || this.owners.size()<=0) {
                    errorMsg = "offline -> directors.size";
                    return false;
                }
                // Owners are checked one at a time in list order. Within each owner, id_pics is
                // checked before address_pics, and the first owner that fails ends the whole
                // method. A null element in owners would throw on the get(o) dereference rather
                // than return false.
                for(int o=0; o<owners.size(); ++o) {
                    if(owners.get(o).id_pics==null || owners.get(o).id_pics.size()<=0) {
                        errorMsg = "offline -> directors -> id_pics.size";
                        return false;
                    }
                    if(owners.get(o).address_pics==null || owners.get(o).address_pics.size()<=0) {
                        errorMsg = "offline -> directors -> address_pics.size";
                        return false;
                    }
                }
            }

            // These settlement checks sit inside the loop but outside the online/offline branches,
            // so they run for every entry, including unrecognised values. A scene of ["other"]
            // therefore still needs settle_emails and settle_pics. With several entries, the
            // result is the same on each pass.
            if (this.settle_emails == null || this.settle_emails.size() <= 0) {
                errorMsg = "settle_emails.size";
                return false;
            }

            if(this.settle_pics==null || this.settle_pics.size()<=0) {
                errorMsg = "settle_pics.size";
                return false;
            }
        }

        // Reached only after every scene entry has passed. Example: scene ["other"] with both
        // settlement lists filled and nzbn " ". isBlank is true, so the method returns false with
        // "nz bn".
        if(StringUtil.isBlank(nzbn)) {
            errorMsg = "nz bn";
            return false;
        }

        // errorMsg stays the empty string set at the top of the method.
        return true;
    }

    /**
     * Holds the reason from the most recent checkData() call: empty after a success or after the
     * empty-scene failure. Before any call it is null, unless the public field or setErrorMsg has
     * been used.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public String getCompany_type() {
        return company_type;
    }

    /**
     * Returns the stored list itself, so changes made through it by a caller are seen by a later
     * checkData() call.
     */
    public List<String> getScene() {
        return scene;
    }

    public String getCurrency() {
        return currency;
    }

    public String getBusiness_industry() {
        return business_industry;
    }

    public String getBusiness_trade_name() {
        return business_trade_name;
    }

    public String getWebsite() {
        return website;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public String getRegistered_name() {
        return registered_name;
    }

    public String getRegistered_no() {
        return registered_no;
    }

    public String getStreet() {
        return street;
    }

    public String getDistrict() {
        return district;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public List<OrgOnBoard.PicInfo> getCertificate_pics() {
        return certificate_pics;
    }

    public List<OrgOnBoard.PicInfo> getStore_pics() {
        return store_pics;
    }

    public List<OrgOnBoard.PicInfo> getAddress_pics() {
        return address_pics;
    }

    public List<OrgOnBoard.IDInfo> getOwners() {
        return owners;
    }

    public String getContact_first_name() {
        return contact_first_name;
    }

    public String getContact_family_name() {
        return contact_family_name;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public String getContact_email() {
        return contact_email;
    }

    public String getSettle_bank_account_name() {
        return settle_bank_account_name;
    }

    public String getSettle_bank_name() {
        return settle_bank_name;
    }

    public String getSettle_bank_no() {
        return settle_bank_no;
    }

    public List<String> getSettle_emails() {
        return settle_emails;
    }

    public String getSettle_method() {
        return settle_method;
    }

    public String getSettle_time() {
        return settle_time;
    }

    public List<OrgOnBoard.PicInfo> getSettle_pics() {
        return settle_pics;
    }

    public String getWho_pay_fee() {
        return who_pay_fee;
    }

    public String getLearn_more_wechat() {
        return learn_more_wechat;
    }

    public String getLearn_more_alipay() {
        return learn_more_alipay;
    }

    public String getFrom_merchant() {
        return from_merchant;
    }

    public String getFrom_social() {
        return from_social;
    }

    public String getNotes() {
        return notes;
    }

    public String getNzbn() {
        return nzbn;
    }

    public String getMaterials_need() {
        return materials_need;
    }

    public boolean isMaterials_address_same() {
        return materials_address_same;
    }

    public OrgOnBoard.MaterialInfo getMaterials_address() {
        return materials_address;
    }

    /**
     * Any value set here is overwritten by the next checkData() call, which always starts by
     * resetting errorMsg.
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setCompany_type(String company_type) {
        this.company_type = company_type;
    }

    /**
     * Stores the caller's list reference directly, so later changes to that list alter what
     * checkData() validates and what equals() and hashCode() see.
     */
    public void setScene(List<String> scene) {
        this.scene = scene;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setBusiness_industry(String business_industry) {
        this.business_industry = business_industry;
    }

    public void setBusiness_trade_name(String business_trade_name) {
        this.business_trade_name = business_trade_name;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setPlugins(List<String> plugins) {
        this.plugins = plugins;
    }

    public void setRegistered_name(String registered_name) {
        this.registered_name = registered_name;
    }

    public void setRegistered_no(String registered_no) {
        this.registered_no = registered_no;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCertificate_pics(List<OrgOnBoard.PicInfo> certificate_pics) {
        this.certificate_pics = certificate_pics;
    }

    public void setStore_pics(List<OrgOnBoard.PicInfo> store_pics) {
        this.store_pics = store_pics;
    }

    public void setAddress_pics(List<OrgOnBoard.PicInfo> address_pics) {
        this.address_pics = address_pics;
    }

    /**
     * Stores the reference as given. Edits to the caller's owner objects, such as their picture
     * lists, therefore affect later validation of this body.
     */
    public void setOwners(List<OrgOnBoard.IDInfo> owners) {
        this.owners = owners;
    }

    public void setContact_first_name(String contact_first_name) {
        this.contact_first_name = contact_first_name;
    }

    public void setContact_family_name(String contact_family_name) {
        this.contact_family_name = contact_family_name;
    }

    public void setContact_phone(String contact_phone) {
        this.contact_phone = contact_phone;
    }

    public void setContact_email(String contact_email) {
        this.contact_email = contact_email;
    }

    public void setSettle_bank_account_name(String settle_bank_account_name) {
        this.settle_bank_account_name = settle_bank_account_name;
    }

    public void setSettle_bank_name(String settle_bank_name) {
        this.settle_bank_name = settle_bank_name;
    }

    public void setSettle_bank_no(String settle_bank_no) {
        this.settle_bank_no = settle_bank_no;
    }

    public void setSettle_emails(List<String> settle_emails) {
        this.settle_emails = settle_emails;
    }

    public void setSettle_method(String settle_method) {
        this.settle_method = settle_method;
    }

    public void setSettle_time(String settle_time) {
        this.settle_time = settle_time;
    }

    public void setSettle_pics(List<OrgOnBoard.PicInfo> settle_pics) {
        this.settle_pics = settle_pics;
    }

    public void setWho_pay_fee(String who_pay_fee) {
        this.who_pay_fee = who_pay_fee;
    }

    public void setLearn_more_wechat(String learn_more_wechat) {
        this.learn_more_wechat = learn_more_wechat;
    }

    public void setLearn_more_alipay(String learn_more_alipay) {
        this.learn_more_alipay = learn_more_alipay;
    }

    public void setFrom_merchant(String from_merchant) {
        this.from_merchant = from_merchant;
    }

    public void setFrom_social(String from_social) {
        this.from_social = from_social;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setNzbn(String nzbn) {
        this.nzbn = nzbn;
    }

    public void setMaterials_need(String materials_need) {
        this.materials_need = materials_need;
    }

    /**
     * Plain assignment of the primitive. There is no setter path to a null value for this flag.
     */
    public void setMaterials_address_same(boolean materials_address_same) {
        this.materials_address_same = materials_address_same;
    }

    public void setMaterials_address(OrgOnBoard.MaterialInfo materials_address) {
        this.materials_address = materials_address;
    }

    /**
     * Two bodies are equal only when every field matches, compared through the getters, with null
     * matching only null. errorMsg is included, so two otherwise identical bodies stop being equal
     * if checkData() leaves them with different messages. Lists and nested picture, owner and
     * material objects are compared with their own equals().
     */
    @Override
    public boolean equals(Object o) {
        // The identity shortcut skips all field comparisons when an object is compared with
        // itself.
        if (o == this) return true;
        if (!(o instanceof CRequestFullBody)) return false;
        final CRequestFullBody other = (CRequestFullBody) o;
        // Asking the other object whether it accepts this one keeps equals symmetric if a subclass
        // overrides canEqual to narrow what it can equal.
        if (!other.canEqual((Object) this)) return false;
        // The comparisons run in field declaration order and return false at the first mismatch,
        // so later fields are not read once one differs.
        final Object this$errorMsg = this.getErrorMsg();
        final Object other$errorMsg = other.getErrorMsg();
        if (this$errorMsg == null ? other$errorMsg != null : !this$errorMsg.equals(other$errorMsg)) return false;
        final Object this$company_type = this.getCompany_type();
        final Object other$company_type = other.getCompany_type();
        if (this$company_type == null ? other$company_type != null : !this$company_type.equals(other$company_type))
            return false;
        final Object this$scene = this.getScene();
        final Object other$scene = other.getScene();
        if (this$scene == null ? other$scene != null : !this$scene.equals(other$scene)) return false;
        final Object this$currency = this.getCurrency();
        final Object other$currency = other.getCurrency();
        if (this$currency == null ? other$currency != null : !this$currency.equals(other$currency)) return false;
        final Object this$business_industry = this.getBusiness_industry();
        final Object other$business_industry = other.getBusiness_industry();
        if (this$business_industry == null ? other$business_industry != null : !this$business_industry.equals(other$business_industry))
            return false;
        final Object this$business_trade_name = this.getBusiness_trade_name();
        final Object other$business_trade_name = other.getBusiness_trade_name();
        if (this$business_trade_name == null ? other$business_trade_name != null : !this$business_trade_name.equals(other$business_trade_name))
            return false;
        final Object this$website = this.getWebsite();
        final Object other$website = other.getWebsite();
        if (this$website == null ? other$website != null : !this$website.equals(other$website)) return false;
        final Object this$plugins = this.getPlugins();
        final Object other$plugins = other.getPlugins();
        if (this$plugins == null ? other$plugins != null : !this$plugins.equals(other$plugins)) return false;
        final Object this$registered_name = this.getRegistered_name();
        final Object other$registered_name = other.getRegistered_name();
        if (this$registered_name == null ? other$registered_name != null : !this$registered_name.equals(other$registered_name))
            return false;
        final Object this$registered_no = this.getRegistered_no();
        final Object other$registered_no = other.getRegistered_no();
        if (this$registered_no == null ? other$registered_no != null : !this$registered_no.equals(other$registered_no))
            return false;
        final Object this$street = this.getStreet();
        final Object other$street = other.getStreet();
        if (this$street == null ? other$street != null : !this$street.equals(other$street)) return false;
        final Object this$district = this.getDistrict();
        final Object other$district = other.getDistrict();
        if (this$district == null ? other$district != null : !this$district.equals(other$district)) return false;
        final Object this$city = this.getCity();
        final Object other$city = other.getCity();
        if (this$city == null ? other$city != null : !this$city.equals(other$city)) return false;
        final Object this$zip = this.getZip();
        final Object other$zip = other.getZip();
        if (this$zip == null ? other$zip != null : !this$zip.equals(other$zip)) return false;
        final Object this$country = this.getCountry();
        final Object other$country = other.getCountry();
        if (this$country == null ? other$country != null : !this$country.equals(other$country)) return false;
        final Object this$certificate_pics = this.getCertificate_pics();
        final Object other$certificate_pics = other.getCertificate_pics();
        if (this$certificate_pics == null ? other$certificate_pics != null : !this$certificate_pics.equals(other$certificate_pics))
            return false;
        final Object this$store_pics = this.getStore_pics();
        final Object other$store_pics = other.getStore_pics();
        if (this$store_pics == null ? other$store_pics != null : !this$store_pics.equals(other$store_pics))
            return false;
        final Object this$address_pics = this.getAddress_pics();
        final Object other$address_pics = other.getAddress_pics();
        if (this$address_pics == null ? other$address_pics != null : !this$address_pics.equals(other$address_pics))
            return false;
        final Object this$owners = this.getOwners();
        final Object other$owners = other.getOwners();
        if (this$owners == null ? other$owners != null : !this$owners.equals(other$owners)) return false;
        final Object this$contact_first_name = this.getContact_first_name();
        final Object other$contact_first_name = other.getContact_first_name();
        if (this$contact_first_name == null ? other$contact_first_name != null : !this$contact_first_name.equals(other$contact_first_name))
            return false;
        final Object this$contact_family_name = this.getContact_family_name();
        final Object other$contact_family_name = other.getContact_family_name();
        if (this$contact_family_name == null ? other$contact_family_name != null : !this$contact_family_name.equals(other$contact_family_name))
            return false;
        final Object this$contact_phone = this.getContact_phone();
        final Object other$contact_phone = other.getContact_phone();
        if (this$contact_phone == null ? other$contact_phone != null : !this$contact_phone.equals(other$contact_phone))
            return false;
        final Object this$contact_email = this.getContact_email();
        final Object other$contact_email = other.getContact_email();
        if (this$contact_email == null ? other$contact_email != null : !this$contact_email.equals(other$contact_email))
            return false;
        final Object this$settle_bank_account_name = this.getSettle_bank_account_name();
        final Object other$settle_bank_account_name = other.getSettle_bank_account_name();
        if (this$settle_bank_account_name == null ? other$settle_bank_account_name != null : !this$settle_bank_account_name.equals(other$settle_bank_account_name))
            return false;
        final Object this$settle_bank_name = this.getSettle_bank_name();
        final Object other$settle_bank_name = other.getSettle_bank_name();
        if (this$settle_bank_name == null ? other$settle_bank_name != null : !this$settle_bank_name.equals(other$settle_bank_name))
            return false;
        final Object this$settle_bank_no = this.getSettle_bank_no();
        final Object other$settle_bank_no = other.getSettle_bank_no();
        if (this$settle_bank_no == null ? other$settle_bank_no != null : !this$settle_bank_no.equals(other$settle_bank_no))
            return false;
        final Object this$settle_emails = this.getSettle_emails();
        final Object other$settle_emails = other.getSettle_emails();
        if (this$settle_emails == null ? other$settle_emails != null : !this$settle_emails.equals(other$settle_emails))
            return false;
        final Object this$settle_method = this.getSettle_method();
        final Object other$settle_method = other.getSettle_method();
        if (this$settle_method == null ? other$settle_method != null : !this$settle_method.equals(other$settle_method))
            return false;
        final Object this$settle_time = this.getSettle_time();
        final Object other$settle_time = other.getSettle_time();
        if (this$settle_time == null ? other$settle_time != null : !this$settle_time.equals(other$settle_time))
            return false;
        final Object this$settle_pics = this.getSettle_pics();
        final Object other$settle_pics = other.getSettle_pics();
        if (this$settle_pics == null ? other$settle_pics != null : !this$settle_pics.equals(other$settle_pics))
            return false;
        final Object this$who_pay_fee = this.getWho_pay_fee();
        final Object other$who_pay_fee = other.getWho_pay_fee();
        if (this$who_pay_fee == null ? other$who_pay_fee != null : !this$who_pay_fee.equals(other$who_pay_fee))
            return false;
        final Object this$learn_more_wechat = this.getLearn_more_wechat();
        final Object other$learn_more_wechat = other.getLearn_more_wechat();
        if (this$learn_more_wechat == null ? other$learn_more_wechat != null : !this$learn_more_wechat.equals(other$learn_more_wechat))
            return false;
        final Object this$learn_more_alipay = this.getLearn_more_alipay();
        final Object other$learn_more_alipay = other.getLearn_more_alipay();
        if (this$learn_more_alipay == null ? other$learn_more_alipay != null : !this$learn_more_alipay.equals(other$learn_more_alipay))
            return false;
        final Object this$from_merchant = this.getFrom_merchant();
        final Object other$from_merchant = other.getFrom_merchant();
        if (this$from_merchant == null ? other$from_merchant != null : !this$from_merchant.equals(other$from_merchant))
            return false;
        final Object this$from_social = this.getFrom_social();
        final Object other$from_social = other.getFrom_social();
        if (this$from_social == null ? other$from_social != null : !this$from_social.equals(other$from_social))
            return false;
        final Object this$notes = this.getNotes();
        final Object other$notes = other.getNotes();
        if (this$notes == null ? other$notes != null : !this$notes.equals(other$notes)) return false;
        final Object this$nzbn = this.getNzbn();
        final Object other$nzbn = other.getNzbn();
        if (this$nzbn == null ? other$nzbn != null : !this$nzbn.equals(other$nzbn)) return false;
        final Object this$materials_need = this.getMaterials_need();
        final Object other$materials_need = other.getMaterials_need();
        if (this$materials_need == null ? other$materials_need != null : !this$materials_need.equals(other$materials_need))
            return false;
        // The boolean flag is compared directly because a primitive cannot be null, unlike the
        // object fields around it.
        if (this.isMaterials_address_same() != other.isMaterials_address_same()) return false;
        final Object this$materials_address = this.getMaterials_address();
        final Object other$materials_address = other.getMaterials_address();
        // materials_address is the last field compared. Reaching the final return means every
        // field matched.
        if (this$materials_address == null ? other$materials_address != null : !this$materials_address.equals(other$materials_address))
            return false;
        return true;
    }

    /**
     * Any CRequestFullBody, including a subclass instance, passes this test. A subclass can
     * override it to refuse equality with plain instances.
     */
    protected boolean canEqual(Object other) {
        return other instanceof CRequestFullBody;
    }

    /**
     * Folds every field, in the same order as equals(), into one int with a
     * multiply-by-59-then-add step. Objects that equals() treats as equal therefore give the same
     * hash. Because errorMsg is included, the hash changes after checkData() writes a new message,
     * which matters if the object is kept in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $errorMsg = this.getErrorMsg();
        // A null field adds 43 instead of calling hashCode(). Example with errorMsg and
        // company_type both null: 1*59+43 = 102, then 102*59+43 = 6061.
        result = result * PRIME + ($errorMsg == null ? 43 : $errorMsg.hashCode());
        final Object $company_type = this.getCompany_type();
        result = result * PRIME + ($company_type == null ? 43 : $company_type.hashCode());
        final Object $scene = this.getScene();
        // The hash of a list depends on the order of its elements, so ["online","offline"] and
        // ["offline","online"] normally hash differently, just as they are unequal under equals().
        result = result * PRIME + ($scene == null ? 43 : $scene.hashCode());
        final Object $currency = this.getCurrency();
        result = result * PRIME + ($currency == null ? 43 : $currency.hashCode());
        final Object $business_industry = this.getBusiness_industry();
        result = result * PRIME + ($business_industry == null ? 43 : $business_industry.hashCode());
        final Object $business_trade_name = this.getBusiness_trade_name();
        result = result * PRIME + ($business_trade_name == null ? 43 : $business_trade_name.hashCode());
        final Object $website = this.getWebsite();
        result = result * PRIME + ($website == null ? 43 : $website.hashCode());
        final Object $plugins = this.getPlugins();
        result = result * PRIME + ($plugins == null ? 43 : $plugins.hashCode());
        final Object $registered_name = this.getRegistered_name();
        result = result * PRIME + ($registered_name == null ? 43 : $registered_name.hashCode());
        final Object $registered_no = this.getRegistered_no();
        result = result * PRIME + ($registered_no == null ? 43 : $registered_no.hashCode());
        final Object $street = this.getStreet();
        result = result * PRIME + ($street == null ? 43 : $street.hashCode());
        final Object $district = this.getDistrict();
        result = result * PRIME + ($district == null ? 43 : $district.hashCode());
        final Object $city = this.getCity();
        result = result * PRIME + ($city == null ? 43 : $city.hashCode());
        final Object $zip = this.getZip();
        result = result * PRIME + ($zip == null ? 43 : $zip.hashCode());
        final Object $country = this.getCountry();
        result = result * PRIME + ($country == null ? 43 : $country.hashCode());
        final Object $certificate_pics = this.getCertificate_pics();
        result = result * PRIME + ($certificate_pics == null ? 43 : $certificate_pics.hashCode());
        final Object $store_pics = this.getStore_pics();
        result = result * PRIME + ($store_pics == null ? 43 : $store_pics.hashCode());
        final Object $address_pics = this.getAddress_pics();
        result = result * PRIME + ($address_pics == null ? 43 : $address_pics.hashCode());
        final Object $owners = this.getOwners();
        result = result * PRIME + ($owners == null ? 43 : $owners.hashCode());
        final Object $contact_first_name = this.getContact_first_name();
        result = result * PRIME + ($contact_first_name == null ? 43 : $contact_first_name.hashCode());
        final Object $contact_family_name = this.getContact_family_name();
        result = result * PRIME + ($contact_family_name == null ? 43 : $contact_family_name.hashCode());
        final Object $contact_phone = this.getContact_phone();
        result = result * PRIME + ($contact_phone == null ? 43 : $contact_phone.hashCode());
        final Object $contact_email = this.getContact_email();
        result = result * PRIME + ($contact_email == null ? 43 : $contact_email.hashCode());
        final Object $settle_bank_account_name = this.getSettle_bank_account_name();
        result = result * PRIME + ($settle_bank_account_name == null ? 43 : $settle_bank_account_name.hashCode());
        final Object $settle_bank_name = this.getSettle_bank_name();
        result = result * PRIME + ($settle_bank_name == null ? 43 : $settle_bank_name.hashCode());
        final Object $settle_bank_no = this.getSettle_bank_no();
        result = result * PRIME + ($settle_bank_no == null ? 43 : $settle_bank_no.hashCode());
        final Object $settle_emails = this.getSettle_emails();
        result = result * PRIME + ($settle_emails == null ? 43 : $settle_emails.hashCode());
        final Object $settle_method = this.getSettle_method();
        result = result * PRIME + ($settle_method == null ? 43 : $settle_method.hashCode());
        final Object $settle_time = this.getSettle_time();
        result = result * PRIME + ($settle_time == null ? 43 : $settle_time.hashCode());
        final Object $settle_pics = this.getSettle_pics();
        result = result * PRIME + ($settle_pics == null ? 43 : $settle_pics.hashCode());
        final Object $who_pay_fee = this.getWho_pay_fee();
        result = result * PRIME + ($who_pay_fee == null ? 43 : $who_pay_fee.hashCode());
        final Object $learn_more_wechat = this.getLearn_more_wechat();
        result = result * PRIME + ($learn_more_wechat == null ? 43 : $learn_more_wechat.hashCode());
        final Object $learn_more_alipay = this.getLearn_more_alipay();
        result = result * PRIME + ($learn_more_alipay == null ? 43 : $learn_more_alipay.hashCode());
        final Object $from_merchant = this.getFrom_merchant();
        result = result * PRIME + ($from_merchant == null ? 43 : $from_merchant.hashCode());
        final Object $from_social = this.getFrom_social();
        result = result * PRIME + ($from_social == null ? 43 : $from_social.hashCode());
        final Object $notes = this.getNotes();
        result = result * PRIME + ($notes == null ? 43 : $notes.hashCode());
        final Object $nzbn = this.getNzbn();
        result = result * PRIME + ($nzbn == null ? 43 : $nzbn.hashCode());
        final Object $materials_need = this.getMaterials_need();
        result = result * PRIME + ($materials_need == null ? 43 : $materials_need.hashCode());
        // The flag adds 79 when true and 97 when false, so it shifts the hash even though it is
        // not an object.
        result = result * PRIME + (this.isMaterials_address_same() ? 79 : 97);
        final Object $materials_address = this.getMaterials_address();
        result = result * PRIME + ($materials_address == null ? 43 : $materials_address.hashCode());
        // The repeated multiplications overflow int many times across more than forty fields. Java
        // wraps the value silently, so the result is deterministic but can be negative.
        return result;
    }

    /**
     * Builds one line naming every field in declaration order, with errorMsg first. Null values
     * print as "null", and lists and nested objects use their own toString(). Every contact,
     * settlement and owner field, including settle_bank_no and contact_phone, appears in full in
     * the output.
     */
    @Override
    public String toString() {
        // The getters are called in the same order as in equals() and hashCode(). A field added to
        // the class has to be added here, and in both of those methods, to be shown, compared or
        // hashed.
        return "CRequestFullBody(errorMsg=" + this.getErrorMsg() + ", company_type=" + this.getCompany_type() + ", scene=" + this.getScene() + ", currency=" + this.getCurrency() + ", business_industry=" + this.getBusiness_industry() + ", business_trade_name=" + this.getBusiness_trade_name() + ", website=" + this.getWebsite() + ", plugins=" + this.getPlugins() + ", registered_name=" + this.getRegistered_name() + ", registered_no=" + this.getRegistered_no() + ", street=" + this.getStreet() + ", district=" + this.getDistrict() + ", city=" + this.getCity() + ", zip=" + this.getZip() + ", country=" + this.getCountry() + ", certificate_pics=" + this.getCertificate_pics() + ", store_pics=" + this.getStore_pics() + ", address_pics=" + this.getAddress_pics() + ", owners=" + this.getOwners() + ", contact_first_name=" + this.getContact_first_name() + ", contact_family_name=" + this.getContact_family_name() + ", contact_phone=" + this.getContact_phone() + ", contact_email=" + this.getContact_email() + ", settle_bank_account_name=" + this.getSettle_bank_account_name() + ", settle_bank_name=" + this.getSettle_bank_name() + ", settle_bank_no=" + this.getSettle_bank_no() + ", settle_emails=" + this.getSettle_emails() + ", settle_method=" + this.getSettle_method() + ", settle_time=" + this.getSettle_time() + ", settle_pics=" + this.getSettle_pics() + ", who_pay_fee=" + this.getWho_pay_fee() + ", learn_more_wechat=" + this.getLearn_more_wechat() + ", learn_more_alipay=" + this.getLearn_more_alipay() + ", from_merchant=" + this.getFrom_merchant() + ", from_social=" + this.getFrom_social() + ", notes=" + this.getNotes() + ", nzbn=" + this.getNzbn() + ", materials_need=" + this.getMaterials_need() + ", materials_address_same=" + this.isMaterials_address_same() + ", materials_address=" + this.getMaterials_address() + ")";
    }
}
