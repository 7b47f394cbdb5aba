/*
 * Carries the logo url to set for the organisation.
 */
package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestOrgLogoBody extends RequestBody {

    // logo url
    private String logo;
}
