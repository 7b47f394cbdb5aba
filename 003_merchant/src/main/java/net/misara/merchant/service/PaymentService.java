/*
 * Forwards merchant refund, cancel and barcode-payment calls to a remote payment service over HTTP
 * and turns its JSON replies into response objects. Each public method builds its own Gson and
 * OkHttpClient and serializes its input to JSON. Cancel is the exception: it sends an empty body
 * and passes the id in the path. Each method then posts to a path under the configured base URL
 * and parses the reply body into a ResponseBody subtype. Calls share no state beyond the injected
 * base URL, and every method fails the same way: it logs and returns null for a non-2xx status, a
 * missing body, a body that parses to null, or any thrown exception.
 */
package net.misara.merchant.service;

import com.google.gson.Gson;

import io.vavr.collection.List;

import java.math.BigDecimal;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.misara.common.controller.ResponseBody;
import net.misara.common.model.TransactionOrder;
import net.misara.common.payment.domain.BarcodePayResult;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PaymentService {

    private static final Logger log = LoggerFactory.getLogger(PaymentService.class);

    @Value("${spring.profiles.active}")
    private String profile;

    /**
     * Base address of the payment service; each endpoint path, such as /payment/refund, is
     * appended to it by plain concatenation, so a trailing slash here yields a double slash in the
     * URL.
     */
    @Value("${payment.url}")
    private String paymentUrl;

    /**
     * Refund payload; Gson writes these field names as the JSON keys the refund endpoint receives,
     * so renaming a field changes what is sent on the wire.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class RefundRequest {
        private String orderId;

        private BigDecimal refundAmount;

        private String reference;

        private String userId;
    }

    /**
     * Gson fills both the fields inherited from ResponseBody and the refund order from the same
     * top-level JSON object.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class RefundResponse extends ResponseBody {
        private TransactionOrder refundOrder;
    }

    /**
     * Returns the parsed reply, or null on any failure path; a rejected refund status and a
     * network error both come back as null, and only the log tells them apart.
     */
    public RefundResponse refund(RefundRequest request) {
        Gson gson = new Gson();
        try {

            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, gson.toJson(request));
            Request httpRequest = new Request.Builder()
                    .url(paymentUrl + "/payment/refund")
                    .post(body)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            Response response = client.newCall(httpRequest).execute();
            log.info("PaymentServiceRefund: response code = " + response.code() + ", message = " + response.message() + ", is successful = " + response.isSuccessful());

            // On the failure path the body is closed before returning so the connection is
            // released; on the success path string() reads the body fully and closes it.
            if (response.body() == null || !response.isSuccessful()) {
                if (response.body() != null) response.body().close();
                return null;
            }

            String bodyStr = response.body().string();
            log.info("PaymentServiceRefund: body = " + bodyStr);
            // Gson returns null for an empty body, which is passed on as null just like the other
            // failures.
            RefundResponse refundResponse = gson.fromJson(bodyStr, RefundResponse.class);
            if (refundResponse == null) return null;

            return refundResponse;

        } catch (Exception ex) {
            // The stack trace is flattened into one newline-joined string so the whole exception
            // lands in a single log entry together with the request that caused it.
            log.error("PaymentServiceRefund: request = " + gson.toJson(request) +
                    ", message = " + ex.getMessage() + ", ex = " + String.join("\n",
                    List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList())
            );
            return null;
        }
    }

    /**
     * Cancels a transaction by id; the id is concatenated into the URL path exactly as given, with
     * no encoding.
     */
    public ResponseBody cancel(String tnxId) {
        Gson gson = new Gson();
        try {

            OkHttpClient client = new OkHttpClient();
            Request httpRequest = new Request.Builder()
                    .url(paymentUrl + "/payment/cancel/" + tnxId)
                    .method("POST", RequestBody.create(null, ""))
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            Response response = client.newCall(httpRequest).execute();
            log.info("PaymentServiceCancel: response code = " + response.code() + ", message = " + response.message() + ", is successful = " + response.isSuccessful());

            if (response.body() == null || !response.isSuccessful()) {
                if (response.body() != null) response.body().close();
                return null;
            }

            String bodyStr = response.body().string();
            log.info("PaymentServiceCancel: body = " + bodyStr);
            ResponseBody cancelResponse = gson.fromJson(bodyStr, ResponseBody.class);
            if (cancelResponse == null) return null;

            return cancelResponse;

        } catch (Exception ex) {
            log.error("PaymentServiceCancel: tnxId = " + tnxId +
                            ", message = " + ex.getMessage() + ", ex = " + String.join("\n",
                            List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList())
            );
            return null;
        }
    }

    /**
     * Barcode payment payload; the amount travels as a string exactly as the caller supplied it,
     * with no numeric parsing here.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ProcessBarcodeRequest {

        private String userId;

        private String walletId;

        private String amount;

        private String payCode;

        private String reference;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ProcessBarcodeResponse extends ResponseBody {

        private BarcodePayResult barcodePayResult;

    }

    /**
     * Wraps the arguments in a ProcessBarcodeRequest, with merchantReference sent under the key
     * reference, and posts it to the barcode endpoint; returns the holder of the parsed
     * BarcodePayResult, or null on any failure.
     */
    public ProcessBarcodeResponse processBarcode(String userId, String walletId,
                                                 String amount, String payCode, String merchantReference) {

        Gson gson = new Gson();
        try {

            OkHttpClient client = new OkHttpClient();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, gson.toJson(ProcessBarcodeRequest.builder()
                    .userId(userId)
                    .walletId(walletId)
                    .amount(amount)
                    .payCode(payCode)
                    .reference(merchantReference).build()));
            Request request = new Request.Builder()
                    .url(paymentUrl + "/payment/barcode/process")
                    .post(body)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            Response response = client.newCall(request).execute();
            log.info("PaymentProcessBarcode: response code = " + response.code() + ", message = " + response.message() + ", is successful = " + response.isSuccessful());

            if (response.body() == null || !response.isSuccessful()) {
                if (response.body() != null) response.body().close();
                return null;
            }

            String bodyStr = response.body().string();
            log.info("PaymentProcessBarcode: body = " + bodyStr);
            ProcessBarcodeResponse processBarcodeResponse = gson.fromJson(bodyStr, ProcessBarcodeResponse.class);
            if (processBarcodeResponse == null) return null;

            return processBarcodeResponse;

        } catch (Exception ex) {
            // Every input is logged with the exception so the failing call can be reconstructed
            // from the log alone.
            log.error("PaymentProcessBarcode: userId = " + userId + ", walletId = " + walletId +
                    ", amount = " + amount + ", payCode = " + payCode + ", reference = " + merchantReference +
                    ", message = " + ex.getMessage() + ", ex = " + String.join("\n",
                    List.ofAll(Arrays.asList(ex.getStackTrace())).map(StackTraceElement::toString).toJavaList()));
            return null;
        }
    }
}
