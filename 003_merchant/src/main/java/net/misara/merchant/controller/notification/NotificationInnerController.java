/*
 * Lets other services add a notification for a user through an internal endpoint, guarded by an
 * account and password taken from configuration. Only the transaction type is stored: its JSON
 * content is parsed into TransContent and passed to the notification module. Every other type, and
 * any credential mismatch, returns FAIL.
 */
package net.misara.merchant.controller.notification;

import com.google.gson.Gson;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.notification.requestbody.CRequestAddNotifyBody;
import net.misara.merchant.controller.notification.responsebody.CResponseADNotifyList;
import net.misara.merchant.service.INotificationModule;
import net.misara.merchant.service.INotificationModule.NotifyType;
import net.misara.merchant.service.INotificationModule.TransContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

// 内部调用接口
@RestController
@RequestMapping("/notifyinner")
public class NotificationInnerController {
    @Autowired
    private INotificationModule notificationModule;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // 内部API密码和帐号
    @Value("${inner.account}")
    private String account;
    @Value("${inner.password}")
    private String password;

    /**
     * The body starts as FAIL, so any path that stores nothing reports FAIL. The HTTP status is
     * 200 in all cases, so callers must read the code to learn the outcome.
     */
    @RequestMapping(value="/notify", method= RequestMethod.PUT)
    public ResponseEntity<?> addNotify(@RequestBody CRequestAddNotifyBody params) {
        ResponseBody response = new ResponseBody();
        response.setCode(ResCode.FAIL);

        // Both values must equal the configured inner.account and inner.password exactly. A
        // mismatch in either one returns before the type is examined.
        if (!params.getAccount().equals(account) || !params.getPassword().equals((password))) {
            response.setCode(ResCode.FAIL);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        if (params.getType() == NotifyType.NOTIFY_AD_LIST.getCode()) {
            CResponseADNotifyList responseAD = new CResponseADNotifyList();

        } else if (params.getType() == NotifyType.NOTIFY_SERVICES.getCode()) {
            // service notifications are not added
        } else if (params.getType() == NotifyType.NOTIFY_TRANS_LIST.getCode()) {
            // 内容解析json
            Gson gson = new Gson();
            // The content string must be JSON matching TransContent's fields. The parsed object is
            // stored as is, without the id or read values that the list endpoint later fills in
            // from the model.
            TransContent transContent = gson.fromJson(params.getContent(), TransContent.class);
            // The recipient is identified by params' user code rather than a login context,
            // because this endpoint relies on the shared credentials instead.
            notificationModule.AddTransNotify(params.getUserCode(), NotifyType.NOTIFY_TRANS_LIST, transContent);

            response.setCode(ResCode.SUCCESS);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
}
