/*
 * Makes six-digit codes, stores each one under the key it will later be checked against, then
 * posts the text to the SMS service. The check methods compare a submitted code with whatever the
 * store still holds. User codes are keyed by user id and phone codes by phone number, so each
 * check method reads exactly the key its matching send method wrote.
 */
package net.misara.merchant.service.impl;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import net.misara.merchant.model.OrgUser;
import net.misara.merchant.service.INoSqlServiceModule;
import net.misara.merchant.service.ISMSModule;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Verification codes by SMS. A code is kept in the NoSQL store under the phone (or user id) it
 * was sent to, for as long as INoSqlServiceModule.setPhoneCode keeps it (five minutes), and sent
 * as JSON {"phone", "message"} posted to sms.url.
 */
@Service
public class CSMSModule implements ISMSModule {

    private static final Logger logger = LoggerFactory.getLogger(CSMSModule.class);

    @Value("${sms.url}")
    private String smsUrl;

    @Autowired
    private INoSqlServiceModule noSqlServiceModule;

    @Autowired
    private IUserDataModule userDataModule;

    private final SecureRandom random = new SecureRandom();

    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Six digits, e.g. "042517".
     */
    @Override
    public String generateCode() {
        // nextInt(1000000) gives 0 to 999999, and padding to six digits covers that whole range,
        // so every code has the same length.
        return String.format("%06d", random.nextInt(1000000));
    }

    @Override
    public boolean sendCodeToUser(String userId, String code) {
        OrgUser user = userDataModule.getOrgUser(userId);
        // When there is no user or no phone number, the method returns false before anything is
        // stored.
        if (user == null || StringUtils.isBlank(user.getPhoneNum())) {
            logger.info("sendCodeToUser: no phone number for user " + userId);
            return false;
        }
        // The code is stored before sending, so it stays stored even when sendSms fails and the
        // method returns false.
        noSqlServiceModule.setPhoneCode(userId, code);
        return sendSms(user.getPhoneNum(), code);
    }

    @Override
    public boolean checkUserCode(String userId, String code) {
        // A blank code is refused first, so an empty submission never matches. When the stored
        // code is missing or has expired, equals compares against null and fails.
        return StringUtils.isNotBlank(code) && code.equals(noSqlServiceModule.getPhoneCode(userId));
    }

    @Override
    public boolean sendCodeToPhone(String phone, String code) {
        noSqlServiceModule.setPhoneCode(phone, code);
        return sendSms(phone, code);
    }

    @Override
    public boolean checkPhoneCode(String phone, String code) {
        return StringUtils.isNotBlank(code) && code.equals(noSqlServiceModule.getPhoneCode(phone));
    }

    private boolean sendSms(String phone, String code) {
        Map<String, String> sms = new HashMap<>();
        sms.put("phone", phone);
        sms.put("message", "Your verification code is " + code);
        try {
            // With RestTemplate's default error handling, 4xx and 5xx answers throw
            // RestClientException subclasses, so they also return false. Any 2xx answer returns
            // true, whatever its body says.
            restTemplate.postForEntity(smsUrl, sms, String.class);
            return true;
        } catch (RestClientException e) {
            logger.error("send sms failed. " + phone + ", " + e.getMessage());
            return false;
        }
    }
}
