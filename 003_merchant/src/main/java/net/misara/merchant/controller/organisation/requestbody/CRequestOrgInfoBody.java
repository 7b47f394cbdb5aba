package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.common.util.InputValidation;
import net.misara.merchant.controller.RequestBody;

/**
 * Organisation contact and address details.
 */
@Data
public class CRequestOrgInfoBody extends RequestBody {

    private String email;

    private String name;

    private String phone;

    private String country;

    private String zipcode;

    private String street;

    private String suburb;

    private String city;

    /**
     * The contact email must be well formed and the contact name 1 to 50 characters; the phone and
     * address parts are optional.
     */
    @Override
    public boolean checkData() {
        if (!InputValidation.checkEmail(email)) {
            return false;
        }
        if (!InputValidation.checkName(name)) {
            return false;
        }
        return true;
    }
}
