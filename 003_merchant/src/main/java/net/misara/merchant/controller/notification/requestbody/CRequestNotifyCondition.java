/*
 * Selects notifications of one NotifyType code, with start and size giving the window to return.
 */
package net.misara.merchant.controller.notification.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestNotifyCondition extends RequestBody {

    // NotifyType code
    private int type;

    private int start;

    private int size;
}
