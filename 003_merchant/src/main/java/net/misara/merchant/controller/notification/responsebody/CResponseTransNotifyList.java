/*
 * Returns transaction notifications as a list of TransContent, which starts empty rather than
 * null, so a response with no entries still holds a list.
 */
package net.misara.merchant.controller.notification.responsebody;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.service.INotificationModule.TransContent;

@Data
public class CResponseTransNotifyList extends ResponseBody {

    private List<TransContent> content = new ArrayList<>();
}
