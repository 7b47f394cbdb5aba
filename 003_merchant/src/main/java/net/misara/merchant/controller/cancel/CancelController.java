/*
 * Handles POST /cancel from merchants. The request is validated, the merchant's OrgUser is loaded,
 * its API key is recovered, and the signature over the request fields is checked against that key;
 * only then is the order resolved and handed to PaymentService.cancel. Each step depends on the
 * one before it: the key comes from the user, and the order lookup is scoped to that user id.
 * Outcomes are reported as ResCode values in a ResponseBody. Only failed field validation uses
 * HTTP 400; every other outcome, errors included, returns 200.
 */
package net.misara.merchant.controller.cancel;

import io.vavr.control.Option;

import java.util.Base64;

import net.misara.common.domain.ResCode;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.PaymentService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CancelController {
    private static final Logger log = LoggerFactory.getLogger(CancelController.class);

    private final IUserDataModule userDataModule;
    private final ITransactionOrderModule transactionOrderModule;
    private final PaymentService paymentService;
    private final Des3Utils des3Utils;
    /**
     * Decodes the Base64-encoded secret keys stored on OrgUser, inside getMerchantAPIKey.
     */
    private final Base64.Decoder decoder = Base64.getDecoder();

    public CancelController(IUserDataModule userDataModule,
                            ITransactionOrderModule transactionOrderModule,
                            PaymentService paymentService, Des3Utils des3Utils) {
        this.userDataModule = userDataModule;
        this.transactionOrderModule = transactionOrderModule;
        this.paymentService = paymentService;
        this.des3Utils = des3Utils;
    }

    @RequestMapping(value = "/cancel", method = RequestMethod.POST)
    ResponseEntity<?> cancel(@RequestBody CancelRequest request) {
        log.info("Receiving a cancel request:" + request.toString());

        ResponseBody responseBody = new ResponseBody();

        try {

            if (!request.checkData()) {
                responseBody.setCode(ResCode.FAIL_CHECK_DATA);
                return new ResponseEntity<ResponseBody>(responseBody, HttpStatus.BAD_REQUEST);
            }

            String userId = request.getUser_id();
            OrgUser user = userDataModule.getOrgUser(userId);

            if (user == null) {
                log.error("CancelController getOrgUser failed, userId: " + userId);
                responseBody.setCode(ResCode.USER_NOT_EXIST);
                return new ResponseEntity<ResponseBody>(responseBody, HttpStatus.OK);
            }

            String merKey = getMerchantAPIKey(user);

            // Null means the user is inactive or disabled, since getMerchantAPIKey recovers keys
            // only for active, enabled accounts.
            if (merKey == null) {
                log.error("CancelController getMerchantAPIKey failed, userId: " + userId);
                responseBody.setCode(ResCode.APIKEY_ERROR);
                return new ResponseEntity<ResponseBody>(responseBody, HttpStatus.OK);
            }

            // The expected signature is computed from the non-empty request fields gathered by
            // fieldsToMap, signed with the merchant's recovered key.
            String correctSignature = MisaraSign.sign(request.fieldsToMap(), merKey);

            // Comparison ignores case, so signatures that differ only in letter case match.
            if (!request.getSignature().equalsIgnoreCase(correctSignature)) {
                log.info(request.toString());
                log.error("CancelController check signature failed, client's sign: {}",
                        request.getSignature());
                responseBody.setCode(ResCode.SIGNATURE_ERROR);
                return new ResponseEntity<ResponseBody>(responseBody, HttpStatus.OK);
            }

            String customerOrderId = request.getMerchant_reference();
            String orderId = request.getOrder_id();
            // An order found by order_id is used only if it belongs to this user. A blank
            // order_id, no match, or another user's order falls back to the lookup by
            // merchant_reference within userId. The getOrElse argument is evaluated eagerly, so
            // that fallback query runs on every request, even when order_id matched.
            TransactionOrder txn =
                    Option.of(orderId)
                    .filter(StringUtils::isNotBlank)
                    //try find order by orderId
                    .map(it -> transactionOrderModule.getOrderByOrderID(orderId))
                    .flatMap(Option::of)
                    .filter(it -> it.getUserId().equals(userId))
                    //if can't find order, try find order by customerOrderId
                    .getOrElse(transactionOrderModule.getOrderByCustomerOrderId(customerOrderId, userId));

            if (txn == null) {
                log.error("CancelController getOrderByCustomerOrderId failed, customerOrderId: {}, userId: {}",
                        customerOrderId, userId);
                responseBody.setCode(ResCode.ORDER_NOT_EXIST);
                return new ResponseEntity<ResponseBody>(responseBody, HttpStatus.OK);
            }

            // Cancellation is keyed by the internal order id of the resolved order, whichever
            // field found it.
            net.misara.common.controller.ResponseBody cancelResponse = paymentService.cancel(txn.getOrderId());
            if (cancelResponse != null && cancelResponse.code == ResCode.SUCCESS.getCode()) {
                log.info("CancelController cancel success, customerOrderId: {}, userId: {}", customerOrderId, userId);
                responseBody.setCode(ResCode.SUCCESS);
            } else {
                log.error("CancelController cancel failed, customerOrderId: {}, userId: {}", customerOrderId, userId);
                if (cancelResponse == null) {
                    responseBody.setCode(ResCode.FAIL);
                } else {
                    // The payment service's result code is mapped back to a ResCode so the
                    // merchant sees its reason.
                    responseBody.setCode(ResCode.getEnum(cancelResponse.code));
                }
            }
        } catch (Exception ex) {
            // Each stack frame is logged on its own line; the client receives only UNKNOW.
            for (StackTraceElement ste : ex.getStackTrace()) {
                log.error(ste.getClassName() + " " + ste.getMethodName() + " " + ste.getFileName() + " " + ste.getLineNumber());
            }
            responseBody.setCode(ResCode.UNKNOW);
        }

        return new ResponseEntity<ResponseBody>(responseBody, HttpStatus.OK);

    }

    /**
     * Recovers the plain API key by Base64-decoding the stored secret, decrypting it with
     * Des3Utils, building a String with the platform default charset and stripping the user's salt
     * with ShuffleKey.delSalt. Returns null for inactive or disabled users so the caller can
     * answer APIKEY_ERROR.
     */
    private String getMerchantAPIKey(OrgUser user) {
        if (user.isActivate() && !user.isDisabled()) {
            byte[] originByte = des3Utils.decryptMode(decoder.decode(user.getSecretKey()));
            String originStr = new String(originByte);
            return ShuffleKey.delSalt(originStr, user.getSalt());
        }
        return null;
    }
}
