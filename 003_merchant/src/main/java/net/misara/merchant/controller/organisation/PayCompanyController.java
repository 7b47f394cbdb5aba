/*
 * Exposes the payment company list over GET /org/paycompany/payease, taking it from ConfigService
 * and returning it in a ResponsePayEaseBody with a success code and HTTP 200.
 */
package net.misara.merchant.controller.organisation;

import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.organisation.responsebody.ResponsePayEaseBody;
import net.misara.merchant.service.ConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * payment company information
 *
 */
@RestController
@RequestMapping("/org/paycompany")
public class PayCompanyController {

    @Autowired
    private ConfigService configService;

    @RequestMapping(value = "/payease", method = RequestMethod.GET)
    public ResponseEntity<?> getPayEaseLists() {
        ResponsePayEaseBody body = new ResponsePayEaseBody();
        body.setCode(ResCode.SUCCESS);
        // There is no failure branch: the code is set to SUCCESS before the lookup, so whatever
        // ConfigService returns, empty or null, is sent unchanged, while an exception from it
        // propagates out of the method.
        body.setPayEaseCompanies(configService.getPayEaseCompanies());
        return new ResponseEntity<>(body, HttpStatus.OK);
    }

}
