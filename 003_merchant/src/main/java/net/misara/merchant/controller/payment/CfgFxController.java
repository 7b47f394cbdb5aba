/*
 * Receives two POSTs for the CFG FX service and passes each to CfgFxService. /cfg/update-kyc
 * unpacks a JSON string carried inside an event body and asks the service to update KYC for the
 * user id in it. It answers "done" or "fail", both with HTTP 200. /cfg/fx/notify forwards the
 * notify payload and returns an empty 200.
 */
package net.misara.merchant.controller.payment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.util.EventRegisterUtil;
import net.misara.merchant.controller.payment.notify.impl.cfgfx.CfgFxNotifyData;
import net.misara.merchant.service.CfgFxService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CfgFxController {
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private CfgFxService cfgFxService;
    private final static Logger logger = LoggerFactory.getLogger(CfgFxController.class);

    @PostMapping("/cfg/update-kyc")
    public ResponseEntity<?> updateKyc(@RequestBody EventRegisterUtil.EventData eventBody,
                                       HttpServletRequest httpServletRequest) {
        try {
            String jsonString = eventBody.getData();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Gson gson = new Gson();
            // The event data is itself a JSON string, so Gson parses it a second time into a
            // string map. A null data string makes fromJson return null, and the get on the next
            // line then throws; the catch handles it.
            Map<String, String> dataMap = gson.fromJson(jsonString, type);

            // A missing userId key passes null to updateKyc. A false result is turned into an
            // exception, so it takes the same "fail" path as errors.
            if (!cfgFxService.updateKyc(dataMap.get("userId"))) {
                throw new Exception("fail to update");
            }

            return new ResponseEntity<>("done", HttpStatus.OK);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();
            // Failures show only in the body text; the status stays 200.
            return new ResponseEntity<>("fail", HttpStatus.OK);
        }
    }

    @PostMapping("/cfg/fx/notify")
    public ResponseEntity<?> cfgFxNotify(@RequestBody CfgFxNotifyData data) {
        // There is no try/catch here, so an exception from notify escapes to Spring's default
        // handling instead of producing the 200.
        cfgFxService.notify(data);
        return new ResponseEntity<>(null, HttpStatus.OK);
    }
}
