/*
 * Carries a page from GET /businesses; BusinessController sets businessList to a new list before
 * filling it, so there it is never null.
 */
package net.misara.merchant.controller.business.response;

import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;

@Data
public class GetBusinessesResponse extends ResponseBody {
    private List<BusinessResponse> businessList;

    public List<BusinessResponse> getBusinessList() {
        return businessList;
    }

    public void setBusinessList(List<BusinessResponse> businessList) {
        this.businessList = businessList;
    }
}
