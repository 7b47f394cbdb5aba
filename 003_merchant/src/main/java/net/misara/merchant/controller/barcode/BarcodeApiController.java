/*
 * Serves POST /barcode, which takes a merchant's barcode payment request and returns a result code
 * in the body. It checks the required fields, loads the user, fetches that user's merchant API
 * key, and recomputes the signature over the request fields to compare with the one sent. Only
 * after every check passes does it call the payment service. It then maps the gateway status to a
 * code, returning the order id when the payment is accepted. Every path answers HTTP 200, so
 * callers must read the code in the body to tell success from failure.
 */
package net.misara.merchant.controller.barcode;

import net.misara.common.domain.ResCode;
import net.misara.common.payment.domain.GatewayResultStatus;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.PaymentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BarcodeApiController {

    private static final Logger log = LoggerFactory.getLogger(BarcodeApiController.class);

    private final IUserDataModule userDataModule;

    private final PaymentService paymentService;

    public BarcodeApiController(IUserDataModule userDataModule,
            PaymentService paymentService) {
        this.userDataModule = userDataModule;
        this.paymentService = paymentService;
    }

    @RequestMapping(value = "/barcode", method = RequestMethod.POST)
    public ResponseEntity<?> barcode(@RequestBody BarcodeApiRequest request) {
        log.info("barcode api request, " + request.toString());
        BarcodeApiResponse response = new BarcodeApiResponse();

        try {
            // check data not null
            if (!request.checkData()) {
                response.setCode(ResCode.FAIL_CHECK_DATA);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // get org_user
            final String userId = request.getUser_id();
            // The user is looked up before the key, so a missing user reports USER_NOT_EXIST
            // rather than APIKEY_ERROR.
            OrgUser user = userDataModule.getOrgUser(userId);
            if (user == null) {
                log.error("barcode api getOrgUser failed, userId: " + userId);
                response.setCode(ResCode.USER_NOT_EXIST);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            // check api key and signature
            final String merKey = userDataModule.getMerchantAPIKey(userId);
            if (merKey == null) {
                log.error("barcode api getMerchantAPIKey failed, userId: " + userId);
                response.setCode(ResCode.APIKEY_ERROR);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
            // The map holds every non-empty declared field of the request, including the signature
            // field itself.
            String correctSignature = MisaraSign.sign(request.fieldsToMap(), merKey);
            // checkData has already rejected a blank signature, so this call cannot meet null;
            // letter case is ignored in the comparison.
            if (!request.getSignature().equalsIgnoreCase(correctSignature)) {
                log.error("barcode api check signature failed, client's sign: {}",
                        request.getSignature());
                response.setCode(ResCode.SIGNATURE_ERROR);
                return new ResponseEntity<>(response, HttpStatus.OK);
            }

            PaymentService.ProcessBarcodeResponse processBarcodeResponse =
                    paymentService.processBarcode(userId, request.getWallet_id(), request.getAmount(),
                            request.getPay_code(), request.getMerchant_reference());
            // A missing response or pay result gives a plain FAIL with no description.
            if (processBarcodeResponse == null || processBarcodeResponse.getBarcodePayResult() == null) {
                response.setCode(ResCode.FAIL);
            } else {
                GatewayResultStatus status = processBarcodeResponse.getBarcodePayResult().getGatewayResult().getStatus();
                // Both SUCCESS and UNKNOW return the order id with a SUCCESS code, so a payment
                // whose outcome is still unknown is reported as success; any other status returns
                // FAIL with the gateway's error text.
                if (!status.equals(GatewayResultStatus.SUCCESS) && !status.equals(GatewayResultStatus.UNKNOW)) {
                    response.setCode(ResCode.FAIL,
                            processBarcodeResponse.getBarcodePayResult().getGatewayResult().getErrorDesc());
                } else {
                    response.setOrder_id(processBarcodeResponse.getBarcodePayResult().getOrderId());
                    response.setCode(ResCode.SUCCESS);
                }
            }

        } catch (Exception ex) {
            // Any exception from the lookups, the signing or the payment call is logged and
            // answered with the UNKNOW code instead of an error status.
            log.error("barcode api request failed", ex);
            response.setCode(ResCode.UNKNOW);
        }

        return ResponseEntity.ok(response);
    }
}
