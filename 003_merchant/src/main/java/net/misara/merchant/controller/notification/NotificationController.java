/*
 * Serves the signed-in user's notifications over REST: listing by type, deleting, marking read,
 * registering a device token, and reading or clearing an unread counter. Each handler gets the
 * user id from LoginContextHolder's context. Stored notifications go through the notification
 * module, and the counter goes through the NoSQL module. Stored list entries are JSON strings,
 * which are parsed into content objects and then given the model's id, read flag and a converted
 * time.
 */
package net.misara.merchant.controller.notification;

import com.google.gson.Gson;

import java.util.List;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.common.util.LoginContextHolder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.controller.notification.requestbody.CRequestChangeNotify;
import net.misara.merchant.controller.notification.requestbody.CRequestNotifyCondition;
import net.misara.merchant.controller.notification.responsebody.CResponseADNotifyList;
import net.misara.merchant.controller.notification.responsebody.CResponseTransNotifyList;
import net.misara.merchant.controller.organisation.requestbody.CRequestRegisterDeviceBody;
import net.misara.merchant.model.Notification.NotifyModel;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.INotificationModule;
import net.misara.merchant.service.INotificationModule.ADContent;
import net.misara.merchant.service.INotificationModule.NotifyType;
import net.misara.merchant.service.INotificationModule.TransContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/notification")
public class NotificationController {

    @Autowired
    private INotificationModule notificationModule;
    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The type code picks the content class, and only AD and transaction lists are built. The
     * services type, an unknown code or a null list from the module all leave response null. That
     * path ends in a plain SUCCESS body with no content.
     */
    @RequestMapping(value="/notify", method= RequestMethod.GET)
    public ResponseEntity<?> getNotifylist(@RequestBody CRequestNotifyCondition params) {
        ResponseBody response = null;
        LoginContext context = LoginContextHolder.getContext();
        List<NotifyModel> notifyModelList = notificationModule.getNotifyList(context.getUserId(),
                NotifyType.getEnum(params.getType()), params.getStart(),
                params.getSize());

        if (notifyModelList != null) {
            // AD list
            if (params.getType() == NotifyType.NOTIFY_AD_LIST.getCode()) {
                CResponseADNotifyList responseAD = new CResponseADNotifyList();

                for (int i = 0; i < notifyModelList.size(); i++) {
                    Gson gson = new Gson();
                    ADContent aDContent = new ADContent();
                    // The id and read flag are copied from the stored model after parsing, so they
                    // override any values of the same name inside the JSON data.
                    aDContent = gson.fromJson(notifyModelList.get(i).getData(), ADContent.class);
                    aDContent.id = notifyModelList.get(i).getId();
                    aDContent.read = notifyModelList.get(i).getRead();
                    // The stored time must be in "yyyy-MM-dd HH:mm:ss" form. It is replaced by the
                    // string form of what UTCTime.getUTCMillis returns for that pattern.
                    String time = UTCTime.getUTCMillis(aDContent.time, "yyyy-MM-dd HH:mm:ss").toString();
                    aDContent.time = time;
                    responseAD.getContent().add(aDContent);
                }

                response = responseAD;

            } else if (params.getType() == NotifyType.NOTIFY_SERVICES.getCode()) {
                // service notifications are not listed
            } else if (params.getType() == NotifyType.NOTIFY_TRANS_LIST.getCode()) {
                CResponseTransNotifyList responseTrans = new CResponseTransNotifyList();

                for (NotifyModel notifyModel : notifyModelList) {
                    Gson gson = new Gson();
                    TransContent transContent = gson.fromJson(notifyModel.getData(), TransContent.class);
                    transContent.id = notifyModel.getId();
                    transContent.read = notifyModel.getRead();
                    String time = UTCTime.getUTCMillis(transContent.time, "yyyy-MM-dd HH:mm:ss").toString();
                    transContent.time = time;
                    responseTrans.getContent().add(transContent);
                }

                response = responseTrans;
            }
        }

        // This fallback means every path answers HTTP 200 with SUCCESS, including types that
        // produce no list.
        if (response == null) {
            response = new ResponseBody();
        }
        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Removes the entry at params' index in the given type's list for the current user. The
     * outcome of DeleteNotify is not inspected, so the reply is SUCCESS regardless.
     */
    @RequestMapping(value="/notify", method= RequestMethod.DELETE)
    public ResponseEntity<?> delNotify(@RequestBody CRequestChangeNotify params) {
        ResponseBody response = new ResponseBody();
        LoginContext context = LoginContextHolder.getContext();

        notificationModule.DeleteNotify(context.getUserId(), NotifyType.getEnum(params.getType()),
                params.getIndex());

        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // index < 0 全部已读
    @RequestMapping(value="/notify", method= RequestMethod.POST)
    public ResponseEntity<?> readNotify(@RequestBody CRequestChangeNotify params) {
        ResponseBody response = new ResponseBody();
        LoginContext context = LoginContextHolder.getContext();

        // Only the mark-all path resets the NoSQL unread counter to 0. Marking a single entry, for
        // example index 3, sets its read flag to 1 and leaves the counter as it was.
        if (params.getIndex() >= 0) {
            notificationModule.SetNotifyRead(context.getUserId(), NotifyType.getEnum(params.getType()),
                    params.getIndex(), 1);
        } else {
            noSqlServiceModule.SetNotifyCount(context.getUserId(), 0);
            notificationModule.SetNotifyRead(context.getUserId(), NotifyType.getEnum(params.getType()), 1);
        }

        response.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * The whole device request body is serialised with Gson and handed to RegisterDevice as one
     * JSON string for the user.
     */
    @RequestMapping(value="/registertoken", method= RequestMethod.POST)
    public ResponseEntity<?> registerToken(@RequestBody CRequestRegisterDeviceBody params) {
        LoginContext context = LoginContextHolder.getContext();
        Gson gson = new Gson();
        String data = gson.toJson(params);
        notificationModule.RegisterDevice(context.getUserId(), data);

        ResponseBody responseBody = new ResponseBody();
        responseBody.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * The unread count from the NoSQL module is returned in the response's code field rather than
     * as a ResCode.
     */
    @RequestMapping(value="/fetchcount", method= RequestMethod.GET)
    public ResponseEntity<?> fetchNotify() {
        LoginContext context = LoginContextHolder.getContext();
        Integer count = noSqlServiceModule.GetNotifyCount(context.getUserId());

        ResponseBody responseBody = new ResponseBody();
        responseBody.code = count;

        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * Zeroes only the counter. The read flags of stored notifications are left unchanged, unlike
     * the mark-all path of readNotify.
     */
    @RequestMapping(value="/clear", method= RequestMethod.GET)
    public ResponseEntity<?> clearNotifyCount() {
        LoginContext context = LoginContextHolder.getContext();
        noSqlServiceModule.SetNotifyCount(context.getUserId(), 0);

        ResponseBody responseBody = new ResponseBody();
        responseBody.setCode(ResCode.SUCCESS);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }
}
