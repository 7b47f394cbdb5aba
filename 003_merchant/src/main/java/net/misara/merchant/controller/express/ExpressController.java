/*
 * Serves a GET endpoint under v2 that fetches an order's express information through ExpressModule
 * and wraps it in a ResponseExpressBody. An optional numeric express value is mapped to an
 * ExpressType to choose the typed query; without it the untyped query runs. A missing result is
 * reported as a failure, and a FLY result maps its own code onto success or failure.
 */
package net.misara.merchant.controller.express;

import net.misara.common.domain.ResCode;
import net.misara.common.model.ExpressInfo;
import net.misara.common.model.ExpressInfo.ExpressType;
import net.misara.merchant.controller.express.resonsebody.ResponseExpressBody;
import net.misara.merchant.service.express.ExpressModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("v2")
public class ExpressController {

    @Autowired
    ExpressModule expressModule;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Queries the express information of an order, optionally for a given express type.
     * Only the FLY type sets a result code from the express response.
     */
    @RequestMapping(value = { "/express" }, method = { RequestMethod.GET })
    public ResponseEntity<?> quesyExpress(@RequestParam(value = "order", required = true) String order,
                                          @RequestParam(value = "express", required = false) Integer express) {
        // expressInfo stays null when the express value maps to no type, so the null check below
        // reports FAIL for an unknown type as well as for an order with no data.
        ResponseExpressBody response = new ResponseExpressBody();
        ExpressInfo expressInfo = null;
        if (express != null) {
            ExpressType expressType = ExpressType.GetType(express);
            if (expressType != null) {
                expressInfo = expressModule.queryExpress(order, expressType);
                response.setExpress(expressInfo);
            } else {
                // No query is made here, so response.express is left unset.
                logger.info("queryExpress not a valid epress type " + order + " " + express);
            }
        } else {
            expressInfo = expressModule.queryExpress(order);
            response.setExpress(expressInfo);
        }

        if (expressInfo != null) {
            // Results of other types get no code set here.
            if (expressInfo.getType() == ExpressType.FLY) {
                // The code treats 100 from a FLY result as success; any other value fails and
                // passes the result's error text on.
                if (expressInfo.getCode().intValue() == 100) {
                    response.setCode(ResCode.SUCCESS);
                } else {
                    response.setCode(ResCode.FAIL);
                    response.setMessage(expressInfo.getError());
                }
            }
        } else {
            response.setCode(ResCode.FAIL);
        }
        // Every outcome, failures included, is HTTP 200; callers read the body's code.
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

}
