package net.misara.merchant.controller.notification.requestbody;

import lombok.Data;
import net.misara.merchant.controller.RequestBody;

@Data
public class CRequestChangeNotify extends RequestBody {

    // NotifyType code
    private int type;

    // notification id; below 0 means all of the type
    private int index;
}
