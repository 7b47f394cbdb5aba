/*
 * Returns AD notifications as a list of ADContent, which starts empty rather than null, so a
 * response with no entries still holds a list.
 */
package net.misara.merchant.controller.notification.responsebody;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.service.INotificationModule.ADContent;

@Data
public class CResponseADNotifyList extends ResponseBody {

    private List<ADContent> content = new ArrayList<>();
}
