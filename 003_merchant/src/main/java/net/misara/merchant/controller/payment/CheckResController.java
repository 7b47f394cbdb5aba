/*
 * Answers a merchant's order-status query. It loads the stored order by its id, copies its fields
 * into the response and reduces the stored status to one of three labels. It then signs a few of
 * those fields with HMAC-SHA256, using a key that getMerchantAPIKey recovers from the merchant's
 * stored secret: Base64-decode, decrypt through Des3Utils, then strip the salt with ShuffleKey. A
 * failed order may also pull its gateway transaction record. ErrorSignatureException is mapped to
 * the "error" view instead of a JSON body.
 */
package net.misara.merchant.controller.payment;

import io.vavr.control.Option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.domain.ResCode;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.model.TransactionOrder;
import net.misara.merchant.common.encrypt.Des3Utils;
import net.misara.merchant.common.encrypt.ShuffleKey;
import net.misara.merchant.common.utils.LogBuilder;
import net.misara.common.encrypt.Sha256;
import net.misara.merchant.controller.payment.schema.CheckResRequest;
import net.misara.merchant.controller.payment.schema.CheckStatusResponse;
import net.misara.merchant.model.GatewayTxnInfo;
import net.misara.merchant.model.OrgUser;
import net.misara.merchant.repository.GatewayTxnInfoMapper;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.IUserDataModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@RequestMapping("/v2")
public class CheckResController {

    @Autowired
    IUserDataModule userDataModule;

    @Autowired
    ITransactionOrderModule transactionOrderModule;

    @Autowired
    private Des3Utils des3Utils;

    @Autowired
    private GatewayTxnInfoMapper gatewayTxnInfoMapper;

    /**
     * Shared by every request this controller handles; the JDK Base64 decoder keeps no per-call
     * state and may be used concurrently.
     */
    private final Base64.Decoder decoder = Base64.getDecoder();
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${payment.frontend.url}")
    private String frontendURL;

    /**
     * Inner (non-static) exception whose only handling shown is handleError below, which renders a
     * view rather than a CheckStatusResponse.
     */
    class ErrorSignatureException extends RuntimeException {
        public ErrorSignatureException(String message) {
            super(message);
        }
    }

    /**
     * Fills a model for the view named "error" with the exception, the full request URL and a
     * message. The single-argument addObject stores the message under a name Spring derives from
     * the value's type, not under an explicit key.
     */
    @ExceptionHandler(ErrorSignatureException.class)
    public ModelAndView handleError(HttpServletRequest req, ErrorSignatureException ex) {
        ModelAndView mav = new ModelAndView();
        mav.addObject("exception", ex);

        mav.addObject("url", req.getRequestURL());
        mav.addObject("Signature from Merchant's request is wrong");
        mav.setViewName("error");
        return mav;
    }

    /**
     * Returns null when no user matches userCode, after logging. Otherwise the stored secret is
     * decoded from Base64 first, because the decryptor works on raw bytes. The decrypted bytes
     * become a String in the platform default charset, and the user's salt is then removed to
     * yield the signing key.
     */
    String getMerchantAPIKey(String userCode) {
        OrgUser merchant = userDataModule.getOrgUser(userCode);
        if (merchant == null) {
            logger.error(LogBuilder.buildLogInfo("getMerchantAPIKey", "AuthController",
                    "get org user error", "usercode is : " + userCode));
            return null;
        }
        byte[] originByte = des3Utils.decryptMode(decoder.decode(merchant.getSecretKey()));
        String originStr = new String(originByte);
        return ShuffleKey.delSalt(originStr, merchant.getSalt());

    }


    /**
     * POST /v2/queryOrder. When the order id matches nothing, the response carries only
     * ORDER_NOT_EXIST and no order fields, status or signature.
     */
    @RequestMapping(value = "/queryOrder", method = RequestMethod.POST)
    CheckStatusResponse dealWithResponse(@RequestBody CheckResRequest input) {

        CheckStatusResponse checkStatusResponse = new CheckStatusResponse();

        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(input.getOrderId());
        if (transactionOrder == null) {
            logger.error(LogBuilder.buildLogInfo("dealWithResponse","CheckResController", "an not find out the order, please double check orderId","order id is : " + input.getOrderId() ));
            checkStatusResponse.setCode(ResCode.ORDER_NOT_EXIST);
            return checkStatusResponse;
        }
        checkStatusResponse.setCode(ResCode.SUCCESS);
        checkStatusResponse.setOrderId(transactionOrder.getOrderId());
        checkStatusResponse.setNonce(transactionOrder.getNonce());
        checkStatusResponse.setType(transactionOrder.getType());
        checkStatusResponse.setCreateDate(transactionOrder.getCreateDate());
        checkStatusResponse.setModifyDate(transactionOrder.getModifyDate());
        checkStatusResponse.setPaymentMethod(transactionOrder.getPaymentMethod());
        // Amount is read with no null check, unlike the three optional amounts below, and is shown
        // at two decimals with HALF_UP (12.345 becomes "12.35"). The same scaled value goes into
        // the signature text.
        checkStatusResponse.setAmount(transactionOrder.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        if (transactionOrder.getAmountCNY() != null)
            checkStatusResponse.setAmountCNY(transactionOrder.getAmountCNY().setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        if (transactionOrder.getPayAmount() != null)
            checkStatusResponse.setPayAmount(transactionOrder.getPayAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        if (transactionOrder.getPayAmountCNY() != null)
            checkStatusResponse.setPayAmountCNY(transactionOrder.getPayAmountCNY().setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        checkStatusResponse.setProductType(transactionOrder.getProductType());
        checkStatusResponse.setCurrency(transactionOrder.getCurrency());
        checkStatusResponse.setAccountCode(transactionOrder.getAccountCode());
        checkStatusResponse.setPayerId(transactionOrder.getPayerId());
        checkStatusResponse.setOrganisationId(transactionOrder.getOrganisationId());
        checkStatusResponse.setUserId(transactionOrder.getUserId());
        checkStatusResponse.setGateway(transactionOrder.getGateway());
        checkStatusResponse.setMerchantReference(transactionOrder.getCustomerOrderId());
        checkStatusResponse.setIp(transactionOrder.getIp());
        checkStatusResponse.setProductName(transactionOrder.getProductName());
        checkStatusResponse.setReturnUrl(transactionOrder.getReturnUrl());
        checkStatusResponse.setCallbackUrl(transactionOrder.getCallbackUrl());
        checkStatusResponse.setPresentQr(transactionOrder.getPresentQr());

        StringBuffer signTxt = new StringBuffer();
        // Defaults to "failed". Success maps to "paid", and pending or locked map to "pending".
        // Any other status, including ones added to TransactionStatus later, is reported as
        // "failed".
        String status = "failed";
        if (transactionOrder.getStatus().equals(TransactionStatus.success))
            status = "paid";
        else if (transactionOrder.getStatus().equals(TransactionStatus.pending) || transactionOrder.getStatus().equals(TransactionStatus.locked))
            status = "pending";

        // Only for failed orders: if a gateway transaction record exists under the order id, the
        // code is still SUCCESS but carries the gateway's status as detail. The status label stays
        // "failed".
        if (status.equals("failed")) {
            GatewayTxnInfo gatewayQueryResult = gatewayTxnInfoMapper.findOne(transactionOrder.getOrderId());
            if (gatewayQueryResult != null) {
                checkStatusResponse.setCode(ResCode.SUCCESS, gatewayQueryResult.getStatus());
            }
        }


        checkStatusResponse.setStatus(status);


        // Fields are joined with no separator, in the order merchant reference, payment method,
        // status label, currency, amount at scale 2. For example "M1", "alipay", "paid", "USD" and
        // 10.5 give "M1alipaypaidUSD10.50". A null field is appended as the text "null", and the
        // merchant must rebuild the same string to verify.
        signTxt.append(transactionOrder.getCustomerOrderId())
                .append(transactionOrder.getPaymentMethod())
                .append(status)
                .append(transactionOrder.getCurrency())
                .append(transactionOrder.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));

        // The key comes from the merchant that owns the order (its user id), not from anything in
        // the request.
        String signature = Sha256.hmacDigest(signTxt.toString(), getMerchantAPIKey(transactionOrder.getUserId()), "HmacSHA256");
        checkStatusResponse.setSignature(signature);
        checkStatusResponse.setSignature(signature);


        // Rate is payAmountCNY divided by payAmount at six decimals, HALF_UP (72.00 / 10.00 gives
        // "7.200000"). When payAmountCNY is null the division is skipped and the rate is the empty
        // string.
        checkStatusResponse.setRate(Option.of(transactionOrder.getPayAmountCNY()).map(it -> it.divide(transactionOrder.getPayAmount(),
                6, RoundingMode.HALF_UP)).map(BigDecimal::toString).getOrElse(""));
        return checkStatusResponse;

    }

}
