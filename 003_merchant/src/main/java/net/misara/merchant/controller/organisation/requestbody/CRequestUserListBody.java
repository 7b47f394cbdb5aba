package net.misara.merchant.controller.organisation.requestbody;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.RequestBody;

public class CRequestUserListBody extends RequestBody {

    @Override
    public boolean checkData() {
        // The user list request carries no fields, so every request is valid.
        return true;

    }

}
