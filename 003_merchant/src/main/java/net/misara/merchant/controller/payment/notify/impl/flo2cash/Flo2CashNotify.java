/*
 * Turns a JSON payment event posted to the merchant into a Flo2CashResponsePayData, and hands out
 * Flo2CashResponseBackData for the fixed reply strings. getResponsePayData does all the work. It
 * keeps the raw text and the caller's sign, then walks the event, merchant, data, content and
 * response objects, filling only fields whose parent object is present. getResponseToMerchantData
 * and getSyncResponsePayData return null, so callers of the flo2CashNotify bean must handle null
 * from them.
 */
package net.misara.merchant.controller.payment.notify.impl.flo2cash;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import net.misara.merchant.controller.payment.notify.INotify;
import net.misara.merchant.controller.payment.notify.IResponseToMerchantData;
import net.misara.merchant.controller.payment.notify.ISyncResponsPayData;
import net.misara.merchant.controller.payment.pay.IResponseBackData;
import net.misara.merchant.controller.payment.pay.IResponsePayData;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("flo2CashNotify")
public class Flo2CashNotify implements INotify {
    private static final Logger logger = LoggerFactory.getLogger(Flo2CashNotify.class);

    /**
     * response must be a JSON String and ext must be non-null. Both are read before the try, so a
     * wrong type or a missing map throws to the caller instead of giving null. Parse errors inside
     * the try are logged and give null.
     */
    @Override
    public IResponsePayData getResponsePayData(Object response, Map<String, Object> ext) {
        Flo2CashResponsePayData responsePayData = new Flo2CashResponsePayData();

        // Source and sign are stored before parsing, so they are set on every object this method
        // returns.
        responsePayData.setSource((String) response);
        responsePayData.setSign((String) ext.get("sign"));

        try {
            JSONObject event = JSON.parseObject((String) response);
            // When parsing yields null, there is no event to read, so null is returned rather than
            // a nearly empty object.
            if (event == null) {
                return null;
            }

            responsePayData.setEventId(event.getString("id"));
            responsePayData.setEventType(event.getString("type"));

            //parse merchant
            JSONObject merchantOfEvent = event.getJSONObject("merchant");
            // An absent or empty merchant object leaves merchant id and secret null without
            // failing the parse.
            if (merchantOfEvent != null && !merchantOfEvent.isEmpty()) {
                responsePayData.setMerchantId(merchantOfEvent.getInteger("id"));
                responsePayData.setMerchantSecret(merchantOfEvent.getString("secret"));
            }
            //parse data
            JSONObject dataOfEvent = event.getJSONObject("data");
            if (dataOfEvent != null && !dataOfEvent.isEmpty()) {
                String typeOfData = dataOfEvent.getString("type");
                // Only data of type payment fills the payment fields. For any other type the
                // object is still returned with just source, sign, event id, event type and
                // merchant set, so number, status and amount may be null.
                if (StringUtils.isNotBlank(typeOfData) && typeOfData.equals("payment")) {
                    //parse content
                    JSONObject contentOfData = dataOfEvent.getJSONObject("content");
                    if (contentOfData != null && !contentOfData.isEmpty()) {
                        responsePayData.setNumber(contentOfData.getString("number"));
                        responsePayData.setTimestamp(contentOfData.getString("timestamp"));
                        responsePayData.setType(contentOfData.getString("type"));
                        responsePayData.setStatus(contentOfData.getString("status"));
                        responsePayData.setReference(contentOfData.getString("reference"));
                        // Amount is read as a BigDecimal, so 20.00 keeps its scale of two. A
                        // non-numeric amount throws, and the whole result becomes null through the
                        // catch.
                        responsePayData.setAmount(contentOfData.getBigDecimal("amount"));
                        responsePayData.setCurrency(contentOfData.getString("currency"));
                        //parse response
                        JSONObject responseOfContent = contentOfData.getJSONObject("response");
                        if (responseOfContent != null && !responseOfContent.isEmpty()) {
                            responsePayData.setCode(responseOfContent.getInteger("code"));
                            responsePayData.setMessage(responseOfContent.getString("message"));
                        }
                    }
                }
            }

            return responsePayData;
        } catch (Exception ex) {
            logger.error("parse json object cause exception", ex);
            return null;
        }
    }

    @Override
    public IResponseBackData getResponseBackData() {
        return new Flo2CashResponseBackData();
    }

    @Override
    public IResponseToMerchantData getResponseToMerchantData() {
        return null;
    }

    @Override
    public ISyncResponsPayData getSyncResponsePayData(Object response) {
        return null;
    }

    /**
     * Parses a sample payment notification.
     * @param args
     */
    public static void main(String [] args) {
        // The sample nests event, merchant, data, content and response in the same way the parser
        // walks them. Its data type is payment, so every branch runs; extra keys such as channel
        // are ignored.
        String response="{\"id\":\"9A0EA7D7-8A02-4BC9-9BA6-BFEA7330B0D2\", \"type\":\"payment.successful\",\"received\":\"2015-12-24T00:01:02\", \"merchant\":{ \"id\":20000, \"secret\":\"MERCHANT_SECRET_PLACEHOLDER\"},\"data\":{ \"type\":\"payment\", \"content\":{\"number\": \"P1245022564832\",\n" +
                "\"timestamp\": \"2015-12-24T00:01:02\",\n" +
                "\"type\": \"purchase | authorisation | capture | refund\",\n" +
                "\"status\": \"successful | declined | blocked | failed | unknown\",\n" +
                "\"channel\": \"web | vt | api | batch | recurring | ivr | mobile\",\n" +
                "\"reference\": \"my Reference\",\n" +
                "\"particulars\": \"my Particulars\",\n" +
                "\"amount\": 20.00,\n" +
                "\"amount_captured\": 20.00,\n" +
                "\"amount_refunded\": 0.00,\n" +
                "\"currency\": \"NZD\",\n" +
                "\"initiatedBy\": \"someone@charity.example\",\n" +
                "\"receiptRecipient\": \"donor@example.org\",\n" +
                "\"response\": {\n" +
                "\"code\": 0,\n" +
                "\"message\": \"Successful\",\n" +
                "\"providerResponse\": \"00\",\n" +
                "\"authCode\": \"12345\"\n" +
                "}}}}";
        Flo2CashNotify notify=new Flo2CashNotify();
        // The empty ext map makes sign null. The returned object is discarded, so a run only shows
        // whether parsing throws.
        notify.getResponsePayData(response,new HashMap<String, Object>());
    }
}
