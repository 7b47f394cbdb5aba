/*
 * Carries one business: the base ResponseBody holds the result code, and business stays null when
 * the id was not found.
 */
package net.misara.merchant.controller.business.response;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class GetBusinessResponse extends ResponseBody {
    private BusinessResponse business;

    public BusinessResponse getBusiness() {
        return business;
    }

    public void setBusiness(BusinessResponse business) {
        this.business = business;
    }
}
