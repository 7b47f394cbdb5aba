/*
 * Carries a role id and the list of permission ids to give it; checkData rejects the body only
 * when that list is null.
 */
package net.misara.merchant.controller.organisation.requestbody;

import java.util.List;

import lombok.Data;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

import org.springframework.stereotype.Component;

@Data
@Component
public class CRequestModifyRolePermsBody extends RequestBody{
    /**
     * This primitive int defaults to 0 and is not range-checked.
     */
    private int roleID;
    private List<Integer> permissions;

    @Override
    public boolean checkData() {
        setErrorCode(ResCode.FAIL_CHECK_DATA);
        // A null list fails, but an empty list passes.
        if(permissions == null){
            return false;
        }

        return true;
    }

}
