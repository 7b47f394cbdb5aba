/*
 * Builds one JSON user-action record from the values the request filter passes in, logs it between
 * begin and end markers, and pushes it under the APP_USER_ACTION key through the NoSQL module.
 */
package net.misara.merchant.monitor;

import com.google.gson.Gson;

import net.misara.common.util.UTCTime;
import net.misara.merchant.service.INoSqlModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserBehaviourUtil {

    private final INoSqlModule noSqlModule;

    private static final Logger log = LoggerFactory.getLogger(UserBehaviourUtil.class);

    public UserBehaviourUtil(INoSqlModule noSqlModule) {
        this.noSqlModule = noSqlModule;
    }

    /**
     * Package-private, so it is reachable from the monitor package only. logCode goes between
     * quotes unchanged, while parameters and content go in unquoted, so callers pass them as JSON
     * text; the filter passes Gson output and a body that defaults to "{}".
     */
    void logUserBehaviour(String logCode, String userId, String parameters, String content) {
        // userId comes from a request header, so it is written as an escaped JSON string
        String logString = "{\"logCode\":\"" + logCode +"\",\"userId\":" + new Gson().toJson(userId) + ",\"logParameter\":" + parameters
                +",\"logContent\":" + content + ",\"logTime\":\""+ UTCTime.getUTCTimeMil()+"\"}";
        log.info("APP_USER_ACTION_BEGIN\n" + logString + "\n" + "APP_USER_ACTION_END");
        noSqlModule.rPush("APP_USER_ACTION",logString);
    }
}
