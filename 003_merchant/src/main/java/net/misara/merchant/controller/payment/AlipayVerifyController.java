/*
 * Checks an Alipay app payment result posted by the client. The "result" string in the body is
 * split into key-value pairs. The signature is then verified against Alipay's public key, read
 * from the configured file, and the order named by out_trade_no is looked up. Any failure on this
 * path is caught: a missing key, a malformed pair, a bad signature or an unknown order. It answers
 * 400 with code FAIL and the exception message; success answers 200 with code SUCCESS.
 */
package net.misara.merchant.controller.payment;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.ResCode;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.FileUtil;
import net.misara.merchant.controller.payment.pay.impl.alipay.AlipaySign;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.QueryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AlipayVerifyController {
    private final QueryService queryService;
    private final ObjectMapper objectMapper;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private ITransactionOrderModule transactionOrderModule;

    /** The file of Alipay's public key that checks the signature of a payment result. */
    @Value("${alipay.public.key.path}")
    private String publicKeyPath;

    @Autowired
    public AlipayVerifyController(ITransactionOrderModule transactionOrderModule,
                                  QueryService queryService,
                                  ObjectMapper objectMapper) {
        this.transactionOrderModule = transactionOrderModule;
        this.queryService = queryService;
        this.objectMapper = objectMapper;
    }

    @PostMapping("/alipay/app_pay_result")
    ResponseEntity<?> verifyAliapySignature(@RequestBody Map<String, String> result, HttpServletRequest request) {
        try {
            // The body must hold a "result" entry; if it is absent, the lambda throws a bare
            // NullPointerException, which the catch turns into a 400 with a null message. The
            // value is an &-joined list of key=value pairs.
            String[] strResult = HashMap.ofAll(result).get("result").getOrElseThrow(() -> {
                throw new NullPointerException();
            }).split("&");

            // Each pair is split only at its first '=', so a value that itself contains '=' stays
            // whole: "sign=ab==" gives ("sign", "ab=="). A pair with no '=' makes it[1] throw
            // ArrayIndexOutOfBoundsException, which ends in a 400.
            HashMap<String, String> responseBody = List.ofAll(Arrays.asList(strResult))
                    .sortBy(it -> it)
                    .map(it -> it.split("=", 2))
                    .map(it -> Tuple.of(it[0], it[1]))
                    .collect(HashMap.collector());

            logger.info("alipay app sign verification:");
            logger.info(objectMapper.writeValueAsString(responseBody.toJavaMap()));

            // The full pair map is passed together with the sign value, which is null when no sign
            // pair was sent. The key file is read again on every request.
            if (!AlipaySign.verify(responseBody.toJavaMap(), responseBody.get("sign").getOrNull(), FileUtil.readFile(publicKeyPath))) {
                throw new IllegalArgumentException("signature of the payment result does not match");
            }

            // out_trade_no holds this system's order id; without it the request fails with the
            // message "no misara order id".
            String misaraOrderId = responseBody.get("out_trade_no").getOrElseThrow(() -> {
                throw new NullPointerException("no misara order id");
            });

            // Option.of turns a null lookup result into None, so an order id with no stored order
            // fails the request with a 400.
            TransactionOrder transactionOrder = Option.of(transactionOrderModule.getOrderByOrderID(misaraOrderId))
                    .getOrElseThrow(() -> {
                        throw new NullPointerException("cannot find transaction order");
                    });

            return ResponseEntity.ok(ResCode.generateMap(ResCode.SUCCESS).toJavaMap());
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();
            return ResponseEntity.badRequest()
                    .body(ResCode.generateMap(ResCode.FAIL).put("message", ex.getMessage()).toJavaMap());
        }
    }
}
