/*
 * Handles merchant refund requests posted to either path and passes valid ones to PaymentService.
 * Each request goes through parameter checking and a user lookup. It then recovers the merchant
 * API key from the user's encrypted secret and verifies the signature with that key. A duplicate
 * check against already refunded orders runs before the refund is issued. Each outcome is returned
 * as a ResCode map, with the refund order id added when the service answers.
 */
package net.misara.merchant.controller.refund;

import static net.misara.common.domain.ResCode.generateMap;

import io.vavr.control.Option;

import java.util.Base64;

import net.misara.common.domain.ResCode;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.MisaraSign;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.IUserDataModule;
import net.misara.merchant.service.PaymentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RefundController {

    private static final Logger log = LoggerFactory.getLogger(RefundController.class);

    private final TransactionOrderMapper transactionOrderMapper;

    private final IUserDataModule userDataModule;

    private final PaymentService paymentService;

    private final Des3Utils des3Utils;

    /**
     * Standard Base64 decoder, not the URL or MIME variant; Base64.Decoder instances are
     * thread-safe, so one is shared across requests.
     */
    private final Base64.Decoder decoder = Base64.getDecoder();

    public RefundController(
                            TransactionOrderMapper transactionOrderMapper,
                            IUserDataModule userDataModule,
                            PaymentService paymentService,
                            Des3Utils des3Utils) {
        this.transactionOrderMapper = transactionOrderMapper;
        this.userDataModule = userDataModule;
        this.paymentService = paymentService;
        this.des3Utils = des3Utils;
    }

    @PostMapping({ "/refund", "/v2/refund" })
    public ResponseEntity<?> refund(@RequestBody RefundRequest request) {
        log.info(request.toString());

        // Only a failed checkData answers HTTP 400; every later rejection is a 200 carrying an
        // error code.
        if (!request.checkData()) {
            return ResponseEntity.badRequest().body(generateMap(ResCode.REFUND_PARAMETER_ERROR).toJavaMap());
        }

        String userId = request.getUser_id();
        String orderId = request.getOrder_id();

        OrgUser user = userDataModule.getOrgUser(userId);
        if (user == null) {
            log.warn("RefundController getOrgUser failed, userId: {}, orderId: {}", userId, orderId);
            return ResponseEntity.ok(generateMap(ResCode.USER_NOT_EXIST).toJavaMap());
        }
        // A null key means the user is not activated or is disabled, and is reported as
        // APIKEY_ERROR.
        String merKey = getMerchantAPIKey(user);
        if (merKey == null) {
            log.warn("RefundController getMerchantAPIKey failed, userId: {}, orderId: {}", userId, orderId);
            return ResponseEntity.ok(generateMap(ResCode.APIKEY_ERROR).toJavaMap());
        }
        // The signature is recomputed over the request's own fields with the merchant key and
        // compared ignoring letter case.
        String correctSignature = MisaraSign.sign(request.fieldsToMap(), merKey);
        if (!request.getSignature().equalsIgnoreCase(correctSignature)) {
            log.warn("RefundController check signature failed, client's sign: {}",
                request.getSignature());
            return ResponseEntity.ok(generateMap(ResCode.SIGNATURE_ERROR).toJavaMap());
        }

        // The duplicate lookup needs a merchant reference; a request without one goes straight to
        // the refund call.
        if (request.getMerchant_reference() != null
            && !transactionOrderMapper.getRefundedOrders(userId, orderId, request.getMerchant_reference()).isEmpty()) {
            log.warn("This refund order has been succeeded, userId: {}, orderId: {}", userId, orderId);
            return ResponseEntity.ok(generateMap(ResCode.REFUND_ALREADY_SUCCESS).toJavaMap());
        }

        // The payment reference wraps the client reference and the merchant reference in fixed
        // marker strings, with null parts turned into empty strings. For example, reference "R1"
        // and no merchant reference give
        // "BloodyMysteriousHeaderR1BloodyMysteriousDividingLineBloodyMysteriousFooter".
        PaymentService.RefundResponse refundResponse = paymentService.refund(PaymentService.RefundRequest.builder()
                .orderId(request.getOrder_id())
                .refundAmount(request.getRefund_amount())
                .reference("BloodyMysteriousHeader"
                    + Option.of(request.getReference()).getOrElse("")
                    + "BloodyMysteriousDividingLine"
                    + Option.of(request.getMerchant_reference()).getOrElse("")
                    + "BloodyMysteriousFooter")
                .userId(request.getUser_id())
                .build());
        if (refundResponse != null) {
            // The service's result code is mapped back to a ResCode; refund_order_id is empty when
            // there is no refund order or the order has no id.
            return ResponseEntity.ok(generateMap(ResCode.getEnum(refundResponse.code))
                    .put("refund_order_id", Option.of(refundResponse)
                            .flatMap(it -> Option.of(it.getRefundOrder()))
                            .flatMap(it -> Option.of(it.getOrderId()))
                            .getOrElse(""))
                    .toJavaMap());
        } else {
            // A null service response is reported as FAIL.
            return ResponseEntity.ok(generateMap(ResCode.FAIL).toJavaMap());
        }
    }

    /**
     * Returns null for a user that is not activated or is disabled. Otherwise it Base64-decodes
     * the stored secret key, decrypts it with Des3Utils and removes the user's salt with
     * ShuffleKey to get the signing key.
     */
    private String getMerchantAPIKey(OrgUser user) {
        if (!user.isActivate()
            || user.isDisabled()) {
            return null;
        }
        byte[] originByte = des3Utils.decryptMode(decoder.decode(user.getSecretKey()));
        // The decrypted bytes are read with the platform default charset.
        String originStr = new String(originByte);
        return ShuffleKey.delSalt(originStr, user.getSalt());
    }
}
