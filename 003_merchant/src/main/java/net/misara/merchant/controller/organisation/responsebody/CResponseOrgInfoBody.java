/*
 * Returns the organisation's contact email, name and phone together with its address parts, which
 * are the same fields that CRequestOrgInfoBody accepts.
 */
package net.misara.merchant.controller.organisation.responsebody;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class CResponseOrgInfoBody extends ResponseBody {

    private String email;

    private String name;

    private String phone;

    private String city;

    private String country;

    private String zipcode;

    private String street;

    private String suburb;
}
