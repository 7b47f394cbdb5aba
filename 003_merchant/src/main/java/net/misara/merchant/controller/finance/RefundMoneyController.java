/*
 * Handles refunds under /finance: a POST creates a refund through PaymentService for the logged-in
 * user, and a GET returns a refund order together with the order it refunds. Both read the caller
 * from LoginContextHolder and report outcomes as ResCode values in a ResponseRefundOrdersBody,
 * always with HTTP 200. The GET checks the id length, loads the refund order, rejects one owned by
 * another organisation, then loads the original order and reports its currency and amount.
 */
package net.misara.merchant.controller.finance;

import javax.servlet.http.HttpServletRequest;

import net.misara.common.controller.refund.requestbody.RequestRefundBody;
import net.misara.common.controller.refund.responsebody.ResponseRefundOrdersBody;
import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.PaymentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/finance")
public class RefundMoneyController {

    private static final Logger log = LoggerFactory.getLogger(RefundMoneyController.class);
    private final ITransactionOrderModule transactionOrderModule;

    private final PaymentService paymentService;



    /**
     * Constructor injection; both collaborators are final and set once.
     */
    public RefundMoneyController(ITransactionOrderModule transactionOrderModule, PaymentService paymentService) {
        this.transactionOrderModule = transactionOrderModule;
        this.paymentService = paymentService;
    }

    /**
     * 退款接口
     */
    @RequestMapping(value = { "/refunds" }, method = { RequestMethod.POST })
    public ResponseEntity<?> createRefund(@RequestBody RequestRefundBody request, HttpServletRequest httpServletRequest) {
        log.info("refunds " + request.getOrderId());

        ResponseRefundOrdersBody response = new ResponseRefundOrdersBody();

        // Invalid input returns before any payment call, so nothing is refunded.
        if (!request.checkData()) {
            response.setCode(ResCode.REFUND_PARAMETER_ERROR);
            return ResponseEntity.ok(response);
        }

        // The user id is taken from the login context, not the request body, so the refund is
        // requested for the logged-in caller.
        LoginContext context = LoginContextHolder.getContext();

        PaymentService.RefundResponse refundResponse = paymentService.refund(
                PaymentService.RefundRequest.builder()
                        .orderId(request.getOrderId())
                        .refundAmount(request.getRefundAmount())
                        .reference(request.getReference())
                        .userId(context.getUserId())
                        .build());

        // A null PaymentService response becomes a generic FAIL with no refund order; otherwise
        // its code and refund order are passed through.
        if (refundResponse != null) {
            response.setCode(refundResponse.code);
            response.setOrder(refundResponse.getRefundOrder());
        } else {
            response.setCode(ResCode.FAIL);
        }
        return ResponseEntity.ok(response);
    }

    /**
     * 查询退款订单及其原订单信息
     */
    @RequestMapping(value = { "/refunds/{orderId}" }, method = { RequestMethod.GET })
    public ResponseEntity<?> getRefund(@PathVariable(value = "orderId") String orderId,
                                       HttpServletRequest httpServletRequest) {
        ResponseRefundOrdersBody response = new ResponseRefundOrdersBody();
        // Ids over 40 characters are rejected before any lookup; a 41-character id yields
        // REFUND_PARAMETER_ERROR.
        if (orderId == null || orderId.length() > 40) {
            response.setCode(ResCode.REFUND_PARAMETER_ERROR);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }

        TransactionOrder refundOrder = transactionOrderModule.getOrderByOrderID(orderId);
        if (null == refundOrder) {
            log.error("get order detail failed. orderId:[{}]", orderId);
            response.setCode(ResCode.REFUND_ORDER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        LoginContext context = LoginContextHolder.getContext();
        // Ownership is checked before the original order is read, so another organisation's caller
        // gets only REFUND_NO_PERMISSION.
        if (refundOrder.getOrganisationId() != context.getOrganisationId()) {
            log.error("refund order of another organisation. orderId:[{}]", orderId);
            response.setCode(ResCode.REFUND_NO_PERMISSION);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        // The refund order's nonce holds the id of the order it refunds; a missing original is
        // reported like a missing refund order.
        TransactionOrder originalOrder = transactionOrderModule.getOrderByOrderID(refundOrder.getNonce());
        if (null == originalOrder) {
            log.error("get original order failed. orderId:[{}]", orderId);
            response.setCode(ResCode.REFUND_ORDER_NOT_EXIST);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        // The pay currency picks the branch: CNY payments report CNY with the CNY amount, others
        // the order's own currency and amount.
        if (CurrencyType.getEnum(originalOrder.getPayCurrency()) == CurrencyType.CNY) {
            response.setOriginalCurrency(CurrencyType.CNY.getDesc());
            //TODO 统一返回人民币金额，不建议这种方式，容易引起困惑或误用。
            response.setOriginalAmount(originalOrder.getAmountCNY());
        } else {
            response.setOriginalCurrency(originalOrder.getCurrency());
            response.setOriginalAmount(originalOrder.getAmount());
        }
        // The whole refund order is returned next to the original's id, currency and amount.
        response.setOriginalOrderId(originalOrder.getOrderId());
        response.setOrder(refundOrder);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

}
