package net.misara.merchant.controller.organisation.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestPushMsgBody extends RequestBody {

    // the user to push to
    private String user;
}
