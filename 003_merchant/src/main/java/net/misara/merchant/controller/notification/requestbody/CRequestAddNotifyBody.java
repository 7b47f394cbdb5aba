package net.misara.merchant.controller.notification.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

/**
 * Internal request that adds a notification for a user.
 */
@Data
public class CRequestAddNotifyBody extends RequestBody {

    // internal API account and password
    private String account;

    private String password;

    // NotifyType code
    private int type;

    // the notification as JSON
    private String content;

    // the user the notification is for
    private String userCode;
}
