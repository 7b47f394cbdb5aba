/*
 * Handles a POLi payment notification that carries a transaction token. getResponsePayData sends
 * the token to the POLi query endpoint with Basic authentication and saves the returned
 * transaction record. It then finds the local order named by the record's MerchantData and maps
 * POLi's status code onto that order, unless the order is already successful. A completed top-up
 * goes through TopUpSucceed, which in one transaction marks the order successful, stores its
 * gateway fee and net, records the paid amount and credits the user's wallet. Any exception on
 * this path ends in a null result, and the back data and merchant data this notifier supplies are
 * empty or null.
 */
package net.misara.merchant.controller.payment.notify.impl.polipay;

import com.aliyun.oss.common.utils.BinaryUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.misara.common.domain.CurrencyType;
import net.misara.common.domain.PaymentType;
import net.misara.common.domain.TransactionStatus;
import net.misara.common.domain.TransactionTypeEnum;
import net.misara.common.exception.MisaraException;
import net.misara.common.model.TransactionOrder;
import net.misara.common.util.UTCTime;
import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;
import net.misara.merchant.repository.PolipayOrderInfoMapper;
import net.misara.merchant.repository.TransactionOrderMapper;
import net.misara.merchant.service.AppPaymentService;
import net.misara.merchant.service.IMarginModule;
import net.misara.merchant.service.ITransactionOrderModule;
import net.misara.merchant.service.impl.margin.MarginFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PoliNotify implements INotify {
    @Autowired
    ITransactionOrderModule transactionOrderModule;
    @Autowired
    private MarginFactory marginFactory;
    @Autowired
    private TransactionOrderMapper transactionOrderMapper;
    @Autowired
    AppPaymentService appPaymentService;
    @Autowired
    PolipayOrderInfoMapper polipayOrderInfoMapper;

    /** This notify through its proxy, so that TopUpSucceed runs in its transaction. */
    @Autowired
    @Lazy
    private PoliNotify self;

    /**
     * The token is appended to this value as-is, so it must end ready to take it, such as a query
     * string ending in "token=".
     */
    @Value("${poli.merchant.query}")
    public String Poli_Merchant_Query;
    @Value("${poli.merchant.code}")
    public String Poli_Merchant_Code;
    @Value("${poli.merchant.auth}")
    public String Poli_Merchant_Auth;
    @Value("${system.env}")
    private String SYSTEM_ENV;

    private static final Logger logger = LoggerFactory.getLogger(PoliNotify.class);

    @Override
    public IResponsePayData getResponsePayData(Object response, Map<String, Object> ext) {

        try {
            // A non-String response fails this cast; the exception is caught below and the method
            // returns null.
            String token = (String) response;
            if (token == null) {
                return null;
            }

            PoliResponsePayData responsePayData = new PoliResponsePayData();
            PoliTransactionData poliTransactionData = queryOrder(token);
            // The record is stamped and saved before the error-code check, so transactions that
            // POLi reports as errors are stored as well.
            poliTransactionData.setCreateDate(UTCTime.getUTCTime());
            polipayOrderInfoMapper.saveOne(poliTransactionData);
            logger.info(poliTransactionData.toString());

            responsePayData.setPoliTransactionData(poliTransactionData);


            // A non-blank ErrorCode stops processing without touching the order, and the caller
            // gets null instead of the pay data.
            if (!StringUtils.isBlank(poliTransactionData.getErrorCode())) {
                logger.error("error: the transaction is: " + poliTransactionData.getMerchantData());
                return null;
            }

            TransactionOrder transactionOrder =
                    transactionOrderModule.getOrderByOrderID(poliTransactionData.getMerchantData());
            if (transactionOrder == null) {
                logger.error("error: the transaction is null: " + poliTransactionData.getMerchantData());
                return null;
            }

            // Orders already marked success are left alone, so a repeated notification for a
            // completed top-up does not credit the wallet a second time.
            if (transactionOrder.getStatus() != TransactionStatus.success) {
                switch (poliTransactionData.getTransactionStatusCode()) {
                    case "Completed":
                        // Completed only changes top-up orders; orders of any other type are
                        // logged and keep their current status.
                        if (transactionOrder.getType().equalsIgnoreCase(TransactionTypeEnum.TopUp.getDesc())) {
                            self.TopUpSucceed(transactionOrder.getOrderId());
                        } else {
                            logger.info("The transaction is not topUp type: " +
                                    poliTransactionData.getMerchantData());
                        }
                        break;
                    case "Cancelled":
                        transactionOrderModule.updateOrder(transactionOrder.getOrderId(),
                                TransactionStatus.canceled, UTCTime.getUTCTime());
                        break;
                    case "Failed":
                    case "ReceiptUnverified":
                    case "TimedOut":
                        transactionOrderModule.updateOrder(transactionOrder.getOrderId(),
                                TransactionStatus.fail, UTCTime.getUTCTime());
                        break;
                    // Any status code not listed above marks the order pending.
                    default:
                        transactionOrderModule.updateOrder(transactionOrder.getOrderId(),
                                TransactionStatus.pending, UTCTime.getUTCTime());
                }
            }


            return responsePayData;
        } catch (Exception e) {
            logger.error("error: failed to handle the POLi notification", e);
            return null;
        }

    }

    @Override
    public IResponseBackData getResponseBackData() {
        PoliResponseBackData responseBackData = new PoliResponseBackData();
        return responseBackData;
    }

    @Override
    public IResponseToMerchantData getResponseToMerchantData() {
        return null;
    }

    @Override
    public ISyncResponsPayData getSyncResponsePayData(Object response) {
        return null;
    }


    PoliTransactionData queryOrder(String token) {
        // Builds the Basic credential as Base64 of "code:auth", e.g. code "M1" and auth "pw" give
        // "M1:pw", encoded as "TTE6cHc=".
        String postPolicy = Poli_Merchant_Code + ":" + Poli_Merchant_Auth;
        byte[] binaryData = new byte[0];
        try {
            binaryData = postPolicy.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String auth = BinaryUtil.toBase64String(binaryData);

        // The token is appended without URL encoding.
        String postPolicyURL = Poli_Merchant_Query + token;

        Request request = new Request.Builder()
                .url(postPolicyURL)
                .get()
                .addHeader("content-type", "application/json")  // 指定媒体类型
                .addHeader("cache-control", "no-cache")
                .addHeader("Authorization", "Basic " + auth)
                .build();

        OkHttpClient client = new OkHttpClient();

        Response response = null;
        // If the call throws, response stays null, the body read below fails into its catch, and
        // the method returns null.
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Parse the JSON response body into the transaction model
        try {
            String responsebody = response.body().string();
            Gson gson = new Gson();
            // Gson maps the JSON fields onto PoliTransactionData by field name; fields missing
            // from the body stay null.
            PoliTransactionData poliTransactionData = gson.fromJson(responsebody, PoliTransactionData.class);

            return poliTransactionData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The order status is updated before the order is read back, so the reread copy carries
     * success and the later status check passes when that update took effect. The gateway fee
     * comes from the POLi margin module in NZD, and net is its negation, e.g. a fee of 1.50 gives
     * a net of -1.50. The paid amount is set to the order amount and the same amount is credited
     * to the user's wallet, all inside one transaction that rolls back on RuntimeException.
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false, rollbackFor = RuntimeException.class)
    public void TopUpSucceed(String orderID) throws MisaraException {
        logger.debug("Topping Up with transaction: " + orderID);
        IMarginModule marginModule = marginFactory.getMarginModule(PaymentType.POLIPAY.getFlag());
        transactionOrderModule.updateOrder(orderID, TransactionStatus.success, UTCTime.getUTCTime());

        TransactionOrder transactionOrder = transactionOrderModule.getOrderByOrderID(orderID);
        transactionOrder.setGatewayFee(marginModule.gatewayFee(transactionOrder, CurrencyType.NZD));
        transactionOrder.setNet(marginModule.gatewayFee(transactionOrder, CurrencyType.NZD).negate());

        transactionOrderMapper.UpdateTransactionOrderMarginByOrderId(transactionOrder);

        if (transactionOrder.getStatus() == TransactionStatus.success) {
            transactionOrderModule.updateOrderPayAmount(transactionOrder.getOrderId(), transactionOrder.getAmount(),
                    UTCTime.getUTCTime());
            appPaymentService.topUpWallet(transactionOrder.getUserId(), transactionOrder.getAccountCode(),
                    transactionOrder.getAmount(), transactionOrder.getOrderId(),
                    PaymentType.POLIPAY);
        }
    }


    public static void main(String[] args) {
        // Only the three POLi query settings are filled in by hand; the other fields stay unset
        // because this instance is not created by Spring.
        PoliNotify poliNotify = new PoliNotify();
        poliNotify.Poli_Merchant_Auth = "YOUR_POLI_MERCHANT_AUTH";
        poliNotify.Poli_Merchant_Code = "YOUR_POLI_MERCHANT_CODE";
        poliNotify.Poli_Merchant_Query = "https://poliapi.apac.paywithpoli.com/api/v2/Transaction/GetTransaction?token=";
        IResponsePayData resp = poliNotify.getResponsePayData("YOUR_POLI_TOKEN", null);
        System.out.println(resp);
    }
}
