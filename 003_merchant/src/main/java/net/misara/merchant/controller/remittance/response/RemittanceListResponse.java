/*
 * A ResponseBody holding a list of RemittanceInfo entries, with Lombok-generated accessors.
 */
package net.misara.merchant.controller.remittance.response;

import java.util.List;

import lombok.Data;
import net.misara.common.model.RemittanceInfo;
import net.misara.merchant.controller.ResponseBody;

@Data
public class RemittanceListResponse extends ResponseBody {

    private List<RemittanceInfo> list;
}
